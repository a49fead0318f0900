/*
 * Shows saved record templates in an expandable list with one group per record type, and opens
 * each template in the editor activity for its type. The group cursor built in buildGroupCursor
 * holds the distinct record types. TemplateTreeAdapter asks getChildrenCursor for each group's
 * rows, and buildCursor fills them by parsing each template's JSON through TemplateInfo into a
 * five-column MatrixCursor. TemplateViewBinder then formats headers, checkboxes and category
 * colours. Taps and the add dialog start editors flagged with extraIsTemplate, and
 * onActivityResult rebuilds the list through refreshList. All data comes from App.DB, which must
 * be non-null before any cursor is built.
 */
package com.zaldanix.clusbsync;

import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Registers itself as the adapter's FilterQueryProvider in setupCursorAndListView, so typed
 * filtering goes through runQuery.
 */
public class TemplateListActivity extends BaseListActivity implements FilterQueryProvider {
    public static final String TAG = "TemplateListActivity";
    
    /**
     * Index of recordType in the two-column group cursor that buildGroupCursor creates as {_id,
     * recordType}; getChildrenCursor and the binder read that column by the literal 1.
     */
    public static final int COL_GROUP_RECORD_TYPE = 1;

    /**
     * Column names of the child rows that buildCursor produces; the adapter's child from-list
     * binds name, info, categories and _id by these names.
     */
    protected static String FIELD_ID          = "_id";
    protected static String FIELD_NAME        = "NAME";
    protected static String FIELD_RECORD_TYPE = "RECORDTYPE";
    protected static String FIELD_CATEGORIES  = "CATEGORIES";
    protected static String FIELD_INFO  = "INFO";

    /**
     * Positions in m_sMatrixFields and in the row buildCursor adds; these and that array must
     * change together or every getInt/getString by index reads the wrong column.
     */
    protected static final int COL_ID           = 0;
    protected static final int COL_NAME         = 1;
    protected static final int COL_RECORD_TYPE  = 2;
    protected static final int COL_CATEGORIES   = 3;
    protected static final int COL_INFO         = 4;
    
    protected String m_sUserConstraint = null;
    
    /**
     * Replaced with a new binder each time setupCursorAndListView creates the adapter.
     */
    protected TemplateViewBinder m_cViewBinder = null;
    
    /**
     * Column order of every child cursor; buildCursor adds exactly one value per entry, in this
     * order.
     */
    protected static final String[] m_sMatrixFields = 
    {
        FIELD_ID, 
        FIELD_NAME,
        FIELD_RECORD_TYPE,
        FIELD_CATEGORIES, 
        FIELD_INFO,
    };
    
    /**
     * One binder serves both group headers and child rows. It tells them apart by column count:
     * group cursors have two columns and child cursors have five.
     */
    protected class TemplateViewBinder implements SimpleCursorTreeAdapter.ViewBinder
    {
        protected ClxSimpleDateFormat m_dtDateFormat = null;
        protected ClxSimpleDateFormat m_dtTimeFormat = null;
        
        /**
         * One listener is shared by every row's category area; the row is identified by the cursor
         * position stored as the view's tag in setViewValue.
         */
        protected View.OnClickListener m_cCategoryViewClick = new View.OnClickListener()
        {
            public void onClick(View v) 
            {
                // The tag is the Integer child-cursor position set just below the category
                // binding, so it names the row inside its group.
                int nPosition = (Integer)v.getTag();
                showCategoryAddEditDeleteDialog(nPosition);
            }
        };
        
        public TemplateViewBinder()
        {
            m_dtDateFormat = ClxSimpleDateFormat.getMediumDateFormat(TemplateListActivity.this.getContext());
            m_dtTimeFormat = ClxSimpleDateFormat.getTimeFormat(TemplateListActivity.this.getContext());
        }
        
        /**
         * Returns true when it has filled the view itself, and false to let the adapter's default
         * text binding run. For example, a group row whose column 1 holds 3 gets the Tasks string,
         * and a child's name and info fields fall through to the default binding.
         */
        public boolean setViewValue(View view, Cursor cursor, int columnIndex)
        {
            boolean bResult = true;
            String sDisplay = null;            
            
            // Only the group cursor has two columns, so this branch binds group headers.
            if(cursor.getColumnCount() == 2)
            {
                // Groups map only recordType to the header, so other columns fall back to default
                // binding. The codes here match the ids offered in onAdd and the branches of
                // onView.
                if(columnIndex == 1)
                {
                    int nRecordType = cursor.getInt(columnIndex);
                    switch(nRecordType)
                    {
                    case 1: sDisplay = getString(R.string.Contacts); break;
                    case 2: sDisplay = getString(R.string.calendar); break;
                    case 3: sDisplay = getString(R.string.Tasks); break;
                    case 4: sDisplay = getString(R.string.Memos); break;
                    case 6: sDisplay = getString(R.string.app_name_Expense); break;
                    case 7: sDisplay = getString(R.string.app_name_Journal); break;
                    }
                    ((TextView)view).setText(sDisplay);
                }else
                    bResult = false;
            }else
            {
                // Records whether the checkbox was bound here, so the final return can report it
                // when the column is not the categories one.
                boolean bHandled = false;
                
                // The checkbox is mapped to the _id column, but it is recognised by view id rather
                // than column. It is shown only in multi-select mode and checked from the
                // selection state of the row under the cursor.
                if(view.getId() == R.id.checkBoxSelected)
                {                    
                    CheckBox cb = (CheckBox)view;
                    if(isMultiSelectMode())
                    {
                        cb.setVisibility(View.VISIBLE);
                        if(isListItemSelected(cursor))
                            cb.setChecked(true);
                        else
                            cb.setChecked(false);
                    }else
                        cb.setVisibility(View.GONE);
                    
                    bHandled = true;
                }
                
                // Builds one colour stripe per category in the row's category list. When the list
                // converts to null or no entries, a single stripe uses the colour for the empty
                // category name, so every row shows at least one colour.
                if(columnIndex == COL_CATEGORIES)
                {
                    CategoryLineView cllv = (CategoryLineView)view;
                    String sListCategories = cursor.getString(columnIndex);
                    String[] sCategoryArray = CL_Tables.Categories.categoriesToArray(sListCategories);
                    // Views are recycled between rows, so the old row's colours are cleared before
                    // new ones are added.
                    cllv.clearColors();
                    if(sCategoryArray != null && sCategoryArray.length > 0)
                    {
                        for(String sCategory : sCategoryArray)
                        {
                            int nColor = getCategoryColor(sCategory);
                            cllv.addColor(nColor);
                        }
                    }else
                    {
                        int nColor = getCategoryColor("");
                        cllv.addColor(nColor);
                    }
                    
                    // The clickable overlay sits beside the category line in the same parent. It
                    // gets the shared listener and this row's cursor position so a tap opens the
                    // category dialog for the right row.
                    View vwParent = (View)view.getParent();
                    View vwCLicked = vwParent.findViewById(R.id.ViewCategoryClickable);
                    vwCLicked.setOnClickListener(m_cCategoryViewClick);
                    vwCLicked.setTag(cursor.getPosition());
                }else
                    bResult = bHandled;
            }
            
            return bResult;
        }       
    }
    
    /**
     * The window feature is requested before initializeView calls setContentView, as the platform
     * requires. When App.initialize fails with encryption enabled, the view is still built and the
     * password is then asked for. Otherwise the activity finishes and shows a storage-unavailable
     * toast.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        if(App.initialize(this))
        {
            // Set only on the successful path; the encryption path builds the view without
            // assigning it.
            m_iContextMenuID         = R.menu.base_list;

            initializeView();
        }else
        {
            if(ClSqlDatabase.useEncryption(getContext()))
            {
                initializeView();
                verifyEncryptionPassword();
            }else
            {
                finish();
                Log.d(TAG, "DejaLink.initialize() failed, sdcard likely not available");
                DejaLink.toastMessage(getContext(), getContext().getString(R.string.sync_error_sdcard_not_available));
            }
        }
    }
    
    /**
     * Builds the screen once: layout, title bar, list behaviour, then the adapter through
     * setupCursorAndListView. The left pane is registered for a context menu so that onOptions can
     * open it.
     */
    @Override
    protected void initializeView()
    {
        super.initializeView();
        setContentView(R.layout.base_expandable_list);
        
        TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, TitleBarHelper.APPLICATION_TEMPLATE_LIST);
        
        // With isTabletMode returning false in this class, the right pane is hidden.
        if(!isTabletMode())
            findViewById(R.id.LinearLayoutRight).setVisibility(View.GONE);
        
        setupListItemContextMenu();        
        getListView().setFastScrollEnabled(true);
        
        registerForContextMenu(findViewById(R.id.LinearLayoutLeft));
        
        setupCursorAndListView();
    }
    
    /**
     * Rebuilds the group cursor and swaps it into the adapter. Child cursors are then rebuilt by
     * getChildrenCursor as groups are shown. Nothing happens before the adapter exists.
     */
    @Override
    protected void refreshList(boolean bKeepListPosition)
    {
        SimpleCursorTreeAdapter cad = (SimpleCursorTreeAdapter)getExpandableListAdapter();
        if(cad == null)
            return;
        
        try
        {
            // The old group cursor is closed before the new one is built.
            Cursor cCursor = getCursor();
            if(cCursor != null)
                cCursor.close();
            
            cCursor = buildGroupCursor();
            if(cCursor != null)
                cad.changeCursor(cCursor);
        }catch(Exception err)
        {
            // On any failure the refresh is tried once more, this time only releasing the old
            // cursor from activity management instead of closing it. A second failure propagates
            // to the caller.
            Log.e(TAG, "refreshList()", err);
            Cursor cCursor = getCursor();
            if(cCursor != null)
                stopManagingCursor(cCursor);
            
            cCursor = buildGroupCursor();
            if(cCursor != null)
                cad.changeCursor(cCursor);
        }
    }
    
    /**
     * Creates the tree adapter and binder and attaches them to the list. When App.DB is null the
     * adapter gets a null cursor and the list starts empty. Any exception is logged and leaves the
     * list without this adapter.
     */
    protected void setupCursorAndListView()
    {
        try
        {
            Cursor cCursor = null;
            if(App.DB != null)
            {
                cCursor = buildGroupCursor();
                
                if(isTabletMode() && m_cTabletActivity == null)
                    showTabletViewRecord(m_lViewRecordId);
            }
            
            // By the platform's argument order, both group layouts are the collapsed and expanded
            // header layouts, and both row layouts are the child and last-child layouts. Each
            // state therefore shares one layout. _id is mapped to the checkbox so that the binder
            // receives that view.
            SimpleCursorTreeAdapter cad = new TemplateTreeAdapter(
                getContext(), 
                cCursor,
                R.layout.groupby_header,
                R.layout.groupby_header,
                new String [] {"recordType"}, 
                new int [] {R.id.textViewHeader},
                R.layout.template_row,
                R.layout.template_row,
                new String[] {FIELD_NAME, FIELD_INFO, FIELD_CATEGORIES, FIELD_ID},
                new int[] {R.id.textViewName, R.id.textViewInfo, R.id.CategoryLineViewCategory, R.id.checkBoxSelected});
            
            m_cViewBinder = new TemplateViewBinder();
            cad.setViewBinder(m_cViewBinder);
            cad.setFilterQueryProvider(this);
            setListAdapter(cad);
            
            // Removing the group indicator and expanding every group shows all templates at once,
            // with headers acting only as labels.
            getExpandableListView().setGroupIndicator(null);
            expandAllGroups();
            setupRightLeftSwipeListener();        
            
            // Typing on this screen starts a local search, as the platform's key mode defines.
            setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
        }catch(Exception err)
        {
            Log.e(TAG, "setupCursorAndListView()", err);
        }
    }
    
    /**
     * Requires App.DB to be non-null. It turns the distinct record types into group rows with
     * synthetic ids counting from 1, in type order. Templates of types 4, 1, 4 and 7 give the rows
     * (1,1), (2,4) and (3,7), so a group's id changes whenever a type before it appears or
     * disappears.
     */
    protected Cursor buildGroupCursor()
    {
        Cursor cResult = null;
        
        // The DISTINCT expression passed as the only column yields one row per record type.
        String[] sColumns = {"DISTINCT recordType"};
        Cursor cTemplates = App.DB.getTemplates(sColumns, null, null, "recordType");
        // The second argument only presizes the cursor to the number of types.
        MatrixCursor mxCursor = new MatrixCursor(new String[] {"_id", "recordType"}, cTemplates.getCount());
        long lID = 1;
        for(boolean bMore = cTemplates.moveToFirst(); bMore; bMore = cTemplates.moveToNext())
        {
            int nRecordType = cTemplates.getInt(0);
            mxCursor.addRow(new Object[] {lID++, nRecordType});            
        }
        cTemplates.close();
        
        cResult = mxCursor;
        // Passes the finished cursor to the logging helper before returning it.
        DejaLink.logCursor("buildGroupCursor()", cResult);
        
        return cResult;
    }
    
    /**
     * Builds the rows of one group. It reads every template of the given type ordered by name and
     * copies id, name and type from columns 0 to 2. It then parses column 3 as JSON and derives
     * the categories and info line from it. Returns null only when the query returns null.
     */
    protected Cursor buildCursor(int nRecordType)
    {
        MatrixCursor mxResult = null;
        ArrayList<String> arrNoteFields = new ArrayList<String>();
        TemplateInfo cTemplateInfo = new TemplateInfo();
        
        // The type is passed as a string argument to the recordType=? clause.
        String sRecordsToShow = nRecordType + "";
        String sWhere = "recordType=?";
        String[] sArgs = {sRecordsToShow};
        Cursor cTemplates = App.DB.getTemplates(CL_Tables.Template.FIELDS_ALL, sWhere, sArgs, "name");
        if(cTemplates != null)
        {
            // The second argument is only an initial capacity hint for the MatrixCursor.
            mxResult = new MatrixCursor(m_sMatrixFields, cTemplates.getColumnCount());
            for(boolean bMore = cTemplates.moveToFirst(); bMore; bMore = cTemplates.moveToNext())
            {
                // One TemplateInfo is reused for all rows, so parseJSON must run for each row to
                // replace the previous row's object. If parsing fails, the getters below return
                // their defaults and the info line comes out empty.
                cTemplateInfo.parseJSON(cTemplates.getString(3));
                cTemplateInfo.ID = cTemplates.getLong(0);
                cTemplateInfo.Name = cTemplates.getString(1);
                cTemplateInfo.RecordType = cTemplates.getInt(2);
                
                // A fresh list per row, because addRow receives its array form and each row needs
                // its own values.
                ArrayList<Object> arrFields = new ArrayList<Object>();
                arrFields.add(cTemplateInfo.ID);
                arrFields.add(cTemplateInfo.Name);
                arrFields.add(cTemplateInfo.RecordType);
                
                // Every case must add the categories and then the display line, so the row has
                // five values in m_sMatrixFields order; MatrixCursor.addRow rejects an array whose
                // length differs from the column count. Types without their own case add these two
                // values in the default case.
                switch(cTemplateInfo.RecordType)
                {
                case 1:
                    arrFields.add(cTemplateInfo.getString("multiCategory", ""));
                    arrFields.add(cTemplateInfo.getDisplayLine2());
                    break;
                case 2:
                    arrFields.add(cTemplateInfo.getString("multiCategory", ""));
                    arrFields.add(cTemplateInfo.getDisplayLine2());
                    break;
                case 3:
                    arrFields.add(cTemplateInfo.getString("multiCategory", ""));
                    arrFields.add(cTemplateInfo.getDisplayLine2());
                    break;
                case 4:
                    arrFields.add(cTemplateInfo.getString("multiCategory", ""));
                    arrFields.add(cTemplateInfo.getDisplayLine2());
                    break;
                case 6:
                    arrFields.add(cTemplateInfo.getString("multiCategory", ""));
                    arrFields.add(cTemplateInfo.getDisplayLine2());
                    break;
                case 7:
                    arrFields.add(cTemplateInfo.getString("multiCategory", ""));
                    arrFields.add(cTemplateInfo.getDisplayLine2());
                    break;
                default:
                    arrFields.add(cTemplateInfo.getString("multiCategory", ""));
                    arrFields.add(cTemplateInfo.getDisplayLine2());
                    break;
                }
                
                mxResult.addRow(arrFields.toArray());
            }
            cTemplates.close();
        }
        
        return mxResult;
    }
    
    /**
     * Joins the non-empty values with ", ", turning line breaks into spaces.
     * @param arrValues - The values to be combined
     * @return The combined text, cut to 100 characters followed by "..." if longer.
     */
    public static String combineFieldsForDisplay(ArrayList<String> arrValues)
    {
        // Example: "Acme", "" and "a\r\nb" give "Acme, a b"; a longer result ends as 100
        // characters plus "..." for 103 in all.
        String sResult = "";
        
        for(String sValue : arrValues)
        {
            if(sValue != null && sValue.length() > 0)
            {
                // The separator goes only between kept values, so empty or null entries never
                // produce ", , ".
                if(sResult.length() > 0)
                    sResult += ", ";

                // CRLF and LF are first folded to a single CR and then to a space, so a CRLF pair
                // becomes one space rather than two.
                sValue = sValue.replace("\r\n", "\r").replace("\n", "\r").replace("\r", " ");
                sResult += sValue;
            }
        }
        
        if(sResult.length() > 100)
            sResult = sResult.substring(0, 100) + "...";
        
        return sResult;
    }

    /**
     * Override to view the given database record
     */
    @Override
    protected boolean onView(int nPosition, long lID)
    {
        // Continues only when the base class accepts the view request, and returns that same
        // answer.
        boolean bResult = super.onView(nPosition, lID);

        if(bResult)
        {
            try
            {
                if(isTabletMode()) // Show the record in the right hand list
                    showTabletViewRecord(lID);
                else
                {
                    // In expandable mode the row is found in the child cursor of group
                    // m_iGroupPos. This relies on that field naming the group of the tapped row,
                    // with nPosition as the child position inside it.
                    Cursor cCursor = getCursor();
                    if(isExpandableListView())
                    {
                        SimpleCursorTreeAdapter cadAdapter = (SimpleCursorTreeAdapter)getExpandableListAdapter();
                        cCursor = cadAdapter.getChild(m_iGroupPos, nPosition);
                    }
                    // If no cursor is found or the position cannot be reached, the type stays 2,
                    // so the event editor opens for this id.
                    int nRecordType = 2;
                    if(cCursor != null)
                    {
                        if(cCursor.moveToPosition(nPosition))
                            nRecordType = cCursor.getInt(COL_RECORD_TYPE);
                    }
                    
                    // Each branch builds the content URI of the type's table with the template id
                    // and opens that type's editor in edit mode. The extraIsTemplate flag marks
                    // the record as a template, and a type with no branch starts nothing.
                    if(nRecordType == 1)
                    {
                        Uri uri = ContentUris.withAppendedId(CL_Tables.ClxContacts.CONTENT_URI, lID);
                        Intent cIntent = new Intent(getContext(), ContactEditActivity.class);
                        
                        cIntent.setData(uri);
                        cIntent.setAction(Intent.ACTION_EDIT);
                        cIntent.putExtra("extraIsTemplate", true);
                        // Request codes ACTIVITY_EDITRECORD (edit) and ACTIVITY_ADDRECORD (add) are the two codes that make
                        // onActivityResult refresh the list.
                        startActivityForResult(cIntent, ACTIVITY_EDITRECORD); // Edit
                    }else if(nRecordType == 2)
                    {
                        Uri uri = ContentUris.withAppendedId(CL_Tables.Events.CONTENT_URI, lID);
                        Intent cIntent = new Intent(getContext(), EventActivity.class);
                        
                        cIntent.setData(uri);
                        cIntent.setAction(Intent.ACTION_EDIT);
                        cIntent.putExtra("extraIsTemplate", true);
                        startActivityForResult(cIntent, ACTIVITY_EDITRECORD); // Edit
                    }else if(nRecordType == 3)
                    {
                        Uri uri = ContentUris.withAppendedId(CL_Tables.Tasks.CONTENT_URI, lID);
                        Intent cIntent = new Intent(getContext(), TaskActivity.class);
                        
                        cIntent.setData(uri);
                        cIntent.setAction(Intent.ACTION_EDIT);
                        cIntent.putExtra("extraIsTemplate", true);
                        startActivityForResult(cIntent, ACTIVITY_EDITRECORD); // Edit
                    }else if(nRecordType == 4)
                    {
                        Uri uri = ContentUris.withAppendedId(CL_Tables.Memos.CONTENT_URI, lID);
                        Intent cIntent = new Intent(getContext(), MemoActivity.class);
                        
                        cIntent.setData(uri);
                        cIntent.setAction(Intent.ACTION_EDIT);
                        cIntent.putExtra("extraIsTemplate", true);
                        startActivityForResult(cIntent, ACTIVITY_EDITRECORD); // Edit
                    }else if(nRecordType == 6)
                    {
                        Uri uri = ContentUris.withAppendedId(Expenses.CONTENT_URI, lID);
                        Intent cIntent = new Intent(getContext(), ExpenseActivity.class);
                        
                        cIntent.setData(uri);
                        cIntent.setAction(Intent.ACTION_EDIT);
                        cIntent.putExtra("extraIsTemplate", true);
                        startActivityForResult(cIntent, ACTIVITY_EDITRECORD); // Edit
                    }else if(nRecordType == 7)
                    {
                        Uri uri = ContentUris.withAppendedId(History.CONTENT_URI, lID);
                        Intent cIntent = new Intent(getContext(), HistoryEditActivity.class);
                        
                        cIntent.setData(uri);
                        cIntent.setAction(Intent.ACTION_EDIT);
                        cIntent.putExtra("extraIsTemplate", true);
                        startActivityForResult(cIntent, ACTIVITY_EDITRECORD); // Edit
                    }
                }
            }catch(Exception err)
            {
                Log.e(TAG, "onView()", err);
            }
        }
        
        return bResult;
    }

    /**
     * Returns 0 for both layouts: rows are opened in separate editor activities by onView instead
     * of a layout of this screen.
     */
    @Override
    protected int getViewLayoutId()
    {
        return 0;
    }

    @Override
    protected int getEditLayoutId()
    {
        return 0;
    }
    
    /**
     * Returning false keeps the single-pane path throughout this class: the right pane stays
     * hidden and onView starts editor activities.
     */
    @Override
    protected boolean isTabletMode()
    {
        return false;
    }
    
    /**
     * Groups are expanded again each time the activity returns to the foreground.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        expandAllGroups();
    }
    
    /**
     * Returns the name column of the cursor from getCursor(true) when a context record position is
     * set, and an empty string when no position is set or that cursor is null.
     */
    @Override
    protected String getContextMenuSelectionName()
    {
        String sResult = "";
        
        Cursor cCursor = getCursor(true);
        if(m_iContextRecordPosition >= 0 && cCursor != null)
            sResult = cCursor.getString(COL_NAME);
        
        return sResult;
    }
    
    /**
     * After the base menu is adjusted, hides add, search, theme change and options, and forces
     * edit, delete and multi-select on. Each lookup is null-checked because the inflated menu need
     * not contain every item.
     */
    @Override
    protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.adjustContextMenu(menu, menuInfo);
                
        MenuItem miItem = menu.findItem(R.id.add);
        if(miItem != null)
            miItem.setVisible(false);
        
        miItem = menu.findItem(R.id.search);
        if(miItem != null)
            miItem.setVisible(false);        
        
        miItem = menu.findItem(R.id.item_menu_changetheme);
        if(miItem != null)
            miItem.setVisible(false);        
        
        miItem = menu.findItem(R.id.options);
        if(miItem != null)
            miItem.setVisible(false);        
        
        miItem = menu.findItem(R.id.item_menu_edit);
        if(miItem != null)
            miItem.setVisible(true);
        
        miItem = menu.findItem(R.id.item_menu_delete);
        if(miItem != null)
            miItem.setVisible(true);
        
        miItem = menu.findItem(R.id.item_menu_select_multiple);
        if(miItem != null)
            miItem.setVisible(true);
    }
    
    /**
     * When there are no alternate context items, options open the context menu of the left pane
     * registered in initializeView.
     */
    @Override
    protected void onOptions()
    {
        super.onOptions();
        
        if(m_arrayAlternateContextItems == null)
            openContextMenu(findViewById(R.id.LinearLayoutLeft));
    }
    
    /**
     * The list is rebuilt and re-expanded so rows hidden or revealed by the private setting show
     * at once.
     */
    @Override
    protected void onShowPrivate()
    {
        super.onShowPrivate();
        refreshList(true);
        expandAllGroups();
    }
    
    /**
     * Offers the six template types as options whose ids are the record-type codes, matching the
     * binder's headers and onView's branches. The first selected option's id is narrowed to int
     * and passed to onAddTemplate; cancelling does nothing.
     */
    @Override
    protected void onAdd()
    {
        ArrayList<GenericOptionList.GenericOption> arr = new ArrayList<GenericOptionList.GenericOption>();
        boolean bNewTheme = App.useNewInterface(getContext());
        
        arr.add(new GenericOptionList.GenericOption(1L, getString(R.string.Contacts), bNewTheme?R.drawable.main_contacts_newinterface:R.drawable.main_contacts));
        arr.add(new GenericOptionList.GenericOption(2L, getString(R.string.calendar),  bNewTheme?R.drawable.main_calendar_newinterface:R.drawable.main_calendar));
        arr.add(new GenericOptionList.GenericOption(3L, getString(R.string.Tasks),     bNewTheme?R.drawable.main_tasks_newinterface:R.drawable.main_tasks));
        arr.add(new GenericOptionList.GenericOption(4L, getString(R.string.Memos),     bNewTheme?R.drawable.main_notepad_newinterface:R.drawable.main_notepad));
        arr.add(new GenericOptionList.GenericOption(6L, getString(R.string.app_name_Expense), bNewTheme?R.drawable.main_expense_newinterface:R.drawable.main_expense));
        arr.add(new GenericOptionList.GenericOption(7L, getString(R.string.app_name_Journal), bNewTheme?R.drawable.main_journal_newinterface:R.drawable.main_journal));
        
        BaseActivity.SelectionDlgCallback cSelectionCallback = new BaseActivity.SelectionDlgCallback()
        {
            public void onResult(ArrayList<Object> arrSelected, boolean[] carrBooleanResults, int nIndex)
            {
                if(arrSelected.size() > 0)
                {
                    GenericOptionList.GenericOption option = (GenericOptionList.GenericOption)arrSelected.get(0);
                    onAddTemplate((int)option.m_lID);
                }
            }

            public void onCancel()
            {
            }
        };

        showGenericSelection(arr.toArray(new GenericOptionList.GenericOption[arr.size()]), null, false, cSelectionCallback);
    }
    
    /**
     * Add a template of the specified type
     * @param nRecordType - The record type to add
     */
    protected void onAddTemplate(int nRecordType)
    {
        Intent cIntent = null;
                
        switch(nRecordType)
        {
        case 1:
            cIntent = new Intent(getContext(), ContactEditActivity.class);
            break;
        case 2:
            cIntent = new Intent(getContext(), EventActivity.class);
            break;
        case 3:
            cIntent = new Intent(getContext(), TaskActivity.class);
            break;
        case 4:
            cIntent = new Intent(getContext(), MemoActivity.class);
            break;            
        case 6:
            cIntent = new Intent(getContext(), ExpenseActivity.class);
            break;
        case 7:
            cIntent = new Intent(getContext(), HistoryEditActivity.class);
            break;
        }
        
        cIntent.setAction(Intent.ACTION_INSERT);
        cIntent.putExtra("extraIsTemplate", true);
        startActivityForResult(cIntent, ACTIVITY_ADDRECORD);
    }
    
    /**
     * When one of the sub-activities have finished, then let's do anything we have to do on our end to refresh the listview
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        
        if(requestCode == ACTIVITY_EDITRECORD ||  // Edit
           requestCode == ACTIVITY_ADDRECORD)    // Add Template
        {
            refreshList(false);
        }
    }
    
    /**
     * Reads the template's name for the confirmation, leaving it null when no row is found, then
     * hands the deletion to App.deleteTemplateConfirm. Does nothing when App.DB is null.
     */
    @Override
    protected void onDelete(final long lID)
    {
        if(App.DB == null)
            return;
        
        Cursor cCursor = App.DB.getTemplate(lID);
        String sName = null;
        if(cCursor != null)
        {
            if(cCursor.moveToFirst())
                sName = cCursor.getString(COL_NAME);
            
            cCursor.close();
        }
        
        DejaLink.GenericCallback thrCallback = new DejaLink.GenericCallback()
        {
            // Runs with the dialog's button result. Only a positive answer clears the tablet
            // record id; every result leaves multi-select mode, refreshes and re-expands the
            // groups.
            public void onComplete(int result)
            {
                if(result == DialogInterface.BUTTON_POSITIVE)
                {
                    if(isTabletMode())
                        m_lViewRecordId = 0;
                }
                
                if(isMultiSelectMode())
                    enableMultiSelectMode(false);
                refreshList();
                
                if(isTabletMode())
                    showTabletViewRecord(m_lViewRecordId);
                expandAllGroups();
            }            
        };
        
        App.deleteTemplateConfirm(getContext(), lID, sName, thrCallback);
    }

    /**
     * Editing is the same as viewing, because onView already opens the editor with ACTION_EDIT;
     * the bundle is not used.
     */
    @Override
    protected boolean onEdit(int nPosition, long lID, Bundle param)
    {
        return onView(nPosition, lID);
    }

    /**
     * Multi-select offers only Delete, with option id 1.
     */
    @Override
    protected GenericOptionList.GenericOption[] getMultiSelectMenuOptions()
    {
        ArrayList<GenericOptionList.GenericOption> arrOptions = new ArrayList<GenericOptionList.GenericOption>();
        arrOptions.add(new GenericOptionList.GenericOption(1, getString(R.string.Delete), R.drawable.menu_delete));

        GenericOptionList.GenericOption[] result = null;
        if(arrOptions.size() > 0)
            result = arrOptions.toArray(new GenericOptionList.GenericOption[arrOptions.size()]);

        return result;
    }

    /**
     * Deletes each given id directly, with no further prompt, and then leaves multi-select mode
     * and rebuilds the expanded list. Does nothing when App.DB is null.
     */
    @Override
    protected void onMultiSelectDeleteConfirmed(ArrayList<Object> arrIDs)
    {
        if(App.DB == null)
            return;
        
        Log.d(TAG, "onMultiSelectDeleteConfirmed()");

        ArrayList<Long> larrIDs = arrayObjectToLong(arrIDs);
        for(Long lTemplateID : larrIDs)
            App.deleteTemplate(getContext(), lTemplateID);

        enableMultiSelectMode(false);
        refreshList();
        expandAllGroups();
    }

    /**
     * The template's _id from column 0 of a child row.
     */
    @Override
    protected Object getMultiSelectId(Cursor cursor)
    {
        return cursor.getLong(COL_ID);
    }

    /**
     * Builds a "type-id" key from the child row; type 2 with id 15 gives "2-15", and a null cursor
     * gives "0-0".
     */
    @Override
    protected Object getMultiSelectPosition(Cursor cCursor)
    {
        long lID = 0;
        int nRecordType = 0;

        if(cCursor != null)
        {
            nRecordType = cCursor.getInt(COL_RECORD_TYPE);
            lID = cCursor.getLong(COL_ID);
        }
        return Integer.toString(nRecordType) + "-" + Long.toString(lID);
    }
    
    /**
     * Builds each group's child cursor on demand from that group's record type and styles newly
     * created rows.
     */
    protected class TemplateTreeAdapter extends SimpleCursorTreeAdapter 
    {
        public TemplateTreeAdapter(Context context, Cursor cursor,
                int groupLayout, int childLayout, String[] groupFrom,
                int[] groupTo, int collapsedGroupLayout,
                int expandedGroupLayout, String[] childrenFrom, int[] childrenTo)
        {
            super(context, cursor, groupLayout, childLayout, groupFrom,
                    groupTo, collapsedGroupLayout, expandedGroupLayout,
                    childrenFrom, childrenTo);
        }
        
        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor)
        {
            // Column 1 of the group cursor is recordType, so each group receives only templates of
            // its own type.
            int nRecordType = groupCursor.getInt(1);
            Cursor cResult = buildCursor(nRecordType);
            
            return cResult;
        }
        
        /**
         * Styles a new child row, then sizes its category strip. It measures the block holding the
         * text lines and gives both the category line and its clickable overlay that height, so
         * the strip spans the whole row. When the measured height is 0, the layout's own heights
         * are kept.
         */
        @Override
        public View newChildView(Context context, Cursor cursor,
                boolean isLastChild, ViewGroup parent)
        {
            View vwResult = super.newChildView(context, cursor, isLastChild, parent);
            
            int nGrayColor;
            // The second-line colour is chosen by theme, the white theme getting its own shade.
            if(m_iThemeID == R.style.CLTheme_White)
                nGrayColor = getResources().getColor(R.color.list_second_line_themewhite);
            else
                nGrayColor = getResources().getColor(R.color.list_second_line_themeblack);
            
            ((TextView)vwResult.findViewById(R.id.textViewName)).setTextAppearance(getContext(), getStyle());
            ((TextView)vwResult.findViewById(R.id.textViewInfo)).setTextAppearance(getContext(), getStyleSmall());
            
            // The grey is applied after setTextAppearance, since an appearance style that sets a
            // text colour would otherwise replace it.
            BaseActivity.updateAllFonts((ViewGroup)vwResult);
            
            ((TextView)vwResult.findViewById(R.id.textViewInfo)).setTextColor(nGrayColor);

            // Set each row to have extra space for all categories that could be displayed
            View vwLines = vwResult.findViewById(R.id.LinearLayoutLines);
            vwLines.measure(View.MeasureSpec.makeMeasureSpec(LinearLayout.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(LinearLayout.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED));
            int nLinesHeight = vwLines.getMeasuredHeight();
            if(nLinesHeight > 0)
            {
                View vwCategory = vwResult.findViewById(R.id.CategoryLineViewCategory);
                ViewGroup.LayoutParams layout = vwCategory.getLayoutParams();
                layout.height = nLinesHeight;

                vwCategory = vwResult.findViewById(R.id.ViewCategoryClickable);
                layout = vwCategory.getLayoutParams();
                layout.height = nLinesHeight;
            }            
            
            return vwResult;
        }

        /**
         * With the new interface, the header background uses the configured group colour. Header
         * text is opaque black on light colours and opaque white on dark ones.
         */
        @Override
        public View newGroupView(Context context, Cursor cursor,
                boolean isLastChild, ViewGroup parent)
        {
            View vwResult = super.newGroupView(context, cursor, isLastChild, parent);
            
            if(App.useNewInterface(getContext()))
            {
                (vwResult.findViewById(R.id.LinearLayoutHeaderMain)).setBackgroundColor(App.Colors.ColorGroupByBackground);
                if(ColorSettings.isColorLight(App.Colors.ColorGroupByBackground))
                    ((TextView)vwResult.findViewById(R.id.textViewHeader)).setTextColor(0xFF000000);
                else
                    ((TextView)vwResult.findViewById(R.id.textViewHeader)).setTextColor(0xFFFFFFFF);
                ((TextView)vwResult.findViewById(R.id.textViewHeader)).setTextAppearance(getContext(), getStyle());
            }
            
            return vwResult;
        }
    }
    
    /**
     * Holds one template's id, name and type together with its parsed JSON. Each getter returns
     * the given default, and logs an error, when the key is missing, the value cannot be read as
     * that type, or no JSON object is held.
     */
    public static class TemplateInfo 
    {
        public long ID = 0;
        public String Name = null;
        public int RecordType = 0;
        protected String JSON = null;
        protected JSONObject jsonObject = null;
        
        /**
         * A failed parse leaves jsonObject null rather than the previous template's object.
         */
        public void parseJSON(String sJSON)
        {
            try
            {
                // On JSON that cannot be parsed, the error is logged and jsonObject is cleared, so
                // the getters return their defaults.
                jsonObject = new JSONObject(sJSON);
            }catch(Exception err)
            {
                jsonObject = null;
                Log.e(TAG, "TemplateInfo.parseJSON()", err);
            }
        }
        
        public String getString(String sFieldName, String sDefaultValue)
        {
            String sResult = sDefaultValue;
            
            try
            {
                sResult = jsonObject.getString(sFieldName);
            }catch(Exception err)
            {
                Log.e(TAG, "TemplateInfo.getString()", err);
            }
            
            return sResult;
        }
        
        public int getInt(String sFieldName, int iDefaultValue)
        {
            int iResult = iDefaultValue;
            
            try
            {
                iResult = jsonObject.getInt(sFieldName);
            }catch(Exception err)
            {
                Log.e(TAG, "TemplateInfo.getInt()", err);
            }
            
            return iResult;
        }
        
        public long getLong(String sFieldName, long lDefaultValue)
        {
            long lResult = lDefaultValue;
            
            try
            {
                lResult = jsonObject.getLong(sFieldName);
            }catch(Exception err)
            {
                Log.e(TAG, "TemplateInfo.getLong()", err);
            }
            
            return lResult;
        }
        
        /**
         * Joins type-specific JSON fields into the row's second line through
         * combineFieldsForDisplay. Type 4 with subject "Weekly" and note "a\nb" gives "Weekly, a
         * b". A type with no case returns null.
         */
        public String getDisplayLine2()
        {
            String sResult = null;
            ArrayList<String> arrNoteFields = new ArrayList<String>();
            
            switch(RecordType)
            {
            case 1:
                arrNoteFields.clear();
                arrNoteFields.add(getString("companyName", ""));
                arrNoteFields.add(getString("urlURL1", ""));
                arrNoteFields.add(getString("addrFreeformAddress1", ""));
                arrNoteFields.add(getString("notes", ""));
                sResult = TemplateListActivity.combineFieldsForDisplay(arrNoteFields);
                break;
            case 2:
                arrNoteFields.clear();
                arrNoteFields.add(getString("subject", ""));
                arrNoteFields.add(getString("location", ""));
                arrNoteFields.add(getString("note", ""));
                sResult = TemplateListActivity.combineFieldsForDisplay(arrNoteFields);
                break;
            case 3:
                arrNoteFields.clear();
                arrNoteFields.add(getString("subject", ""));
                arrNoteFields.add(getString("location", ""));
                arrNoteFields.add(getString("note", ""));
                sResult = TemplateListActivity.combineFieldsForDisplay(arrNoteFields);
                break;
            case 4:
                arrNoteFields.clear();
                arrNoteFields.add(getString("subject", ""));
                arrNoteFields.add(getString("note", ""));
                sResult = TemplateListActivity.combineFieldsForDisplay(arrNoteFields);
                break;
            case 6:
                arrNoteFields.clear();
                arrNoteFields.add(getString("vendor", ""));
                arrNoteFields.add(getString("location", ""));
                arrNoteFields.add(getString("note", ""));
                sResult = TemplateListActivity.combineFieldsForDisplay(arrNoteFields);
                break;
            case 7:
                arrNoteFields.clear();
                arrNoteFields.add(getString("subject", ""));
                arrNoteFields.add(getString("note", ""));
                sResult = TemplateListActivity.combineFieldsForDisplay(arrNoteFields);
                break;
            }
            
            return sResult;
        }
    }
    
    /**
     * Identifies a selected template by record type and id together.
     */
    public static class MultiSelectInfo
    {
        int RecordType = 0;
        long ID = 0;
        
        /**
         * Equal only to itself or to another MultiSelectInfo with the same type and id.
         */
        @Override
        public boolean equals(Object other)
        {
            boolean bResult = false;
            
            if(other == this)
                bResult = true;
            else if(other instanceof MultiSelectInfo)
            {
                MultiSelectInfo cOther = (MultiSelectInfo)other;
                if(cOther.RecordType == RecordType)
                    if(cOther.ID == ID)
                        bResult = true;
            }
            
            return bResult;
        }
        
        @Override
        public int hashCode()
        {
            return Integer.valueOf(RecordType).hashCode() + Long.valueOf(ID).hashCode();
        }
    }

    @Override
    public Cursor runQuery(CharSequence constraint)
    {
        Cursor cResult = null;
        
        return cResult;
    }
}
