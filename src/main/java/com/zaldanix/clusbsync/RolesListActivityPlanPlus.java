/*
 * Shows roles as an expandable list. Its groups come from a Roles query, and its children are the
 * sub-roles whose parentID matches each role's _id. buildCursor builds the group query from the
 * type-to-filter text and the private-record flags. RoleCursorTreeAdapter and RoleViewTreeBinder
 * turn the rows into views, lock icons and sub-role counts. View, add, edit and delete actions
 * open either a role editor or a sub-role editor, chosen by m_iGroupPos, or they use the embedded
 * tablet panes. Results come back through onActivityResult, which refreshes the list and
 * re-expands the groups saved in m_lExpandedIds.
 */
package com.zaldanix.clusbsync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class RolesListActivityPlanPlus extends BaseListActivity implements FilterQueryProvider
{
    /**
     * Tag used for every log call in this class.
     */
    private static final String TAG = "RolesListActivityPlanPlus";
    
    /**
     * Projection for the role (group) cursor. FIELD_ID, FIELD_NAME and FIELD_PRIVATE index into it
     * by position, so reordering it breaks every getLong or getString that uses them.
     */
    protected final static String[] ROLE_FIELDS = new String[]{"_id", "name", "private"};
    
    /**
     * Shared across instances. buildCursor copies Roles.Instance.m_cLastQueryInfo here after each
     * query it runs while App.DB is set.
     */
    public static  ClSqlDatabase.QueryInfo m_cLastQueryInfo = null;
    
    // We need to remember where we were  
    //------------------------------------------------------------------------------------------------------------
    public static  int                  m_iCursorPosition = -1;

    /**
     * Indexes into ROLE_FIELDS: 0 is _id, 1 is name, 2 is private.
     */
    protected static final int FIELD_ID = 0;
    protected static final int FIELD_NAME = FIELD_ID + 1;
    protected static final int FIELD_PRIVATE = FIELD_NAME + 1;
    
    /**
     * Indexes into SUBROLE_FIELDS, which starts with the same three columns and adds parentID at
     * index 3.
     */
    protected static final int FIELD_SUB_ID = 0;
    protected static final int FIELD_SUB_NAME = FIELD_SUB_ID + 1;
    protected static final int FIELD_SUB_PRIVATE = FIELD_SUB_NAME + 1;
    protected static final int FIELD_SUB_PARENTID = FIELD_SUB_PRIVATE + 1;
    
    /**
     * Projection for each group's children cursor in getChildrenCursor. Column 2 is private in
     * both projections, which RoleViewTreeBinder relies on when it tests iColumnIndex == 2.
     */
    protected final static String[] SUBROLE_FIELDS = new String[]{"_id", "name", "private", "parentID"};

    /**
     * Type-to-filter text set by runQuery. Null or empty means there is no name filter, and it
     * also lets m_bMaskPrivate hide private rows in buildCursor.
     */
    private String mUserFilterStr = null;
    /**
     * Rewritten on every buildCursor call with the sortOrder-then-name order.
     */
    private String mSortStr = null;

    /**
     * Created in setupCursorAndListView. buildCursor and onActivityResult call its resetHeaders,
     * and onActivityResult does so without a null check.
     */
    protected RoleViewTreeBinder m_cRoleViewTreeBinder = null;
    
    /**
     * Ids of the expanded groups, taken in onSaveInstanceState. onResume and onActivityResult use
     * them to re-expand. It stays null until the first save.
     */
    private long[] m_lExpandedIds = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Reset so that a position left by an earlier instance is not reused.
        m_iCursorPosition = -1;
        
        // The tablet edit pane is created before any view is set up, so later tablet calls have an
        // activity to show.
        if (isTabletMode())
            createTabletModeActivities();
        
        // Must be requested before setContentView, which initializeView calls.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        Intent intent = getIntent();
        
        // A launch without data defaults to the roles content URI.
        if (intent.getData() == null)
            intent.setData(Roles.CONTENT_URI);
        
        // If initialization fails, an encrypted database still gets a view so the password check
        // can run; otherwise the activity closes with a toast. The return skips setting the
        // context menu id and the later initializeView call.
        if (!App.initialize(this))
        {
        	if (ClSqlDatabase.useEncryption(getContext()))
    		{
    			initializeView();
    	    	
    	    	verifyEncryptionPassword();
    		}
        	else
        	{
                finish();
                Log.d(TAG, "DejaLink.initialize() failed, sdcard likely not available");
                
                DejaLink.toastMessage(getContext(), getContext().getString(R.string.sync_error_sdcard_not_available));
        	}
            
            return;
        }
        
        // Context menu resource the base list activity uses for long-presses.
        m_iContextMenuID = R.menu.planning_list_context;
        
        initializeView();
    }
    
    @Override
    protected void initializeView()
    {
        // Order matters here. The layout must be set before any findViewById call, and the list
        // must exist before setupCursorAndListView attaches its adapter.
        super.initializeView();
        
        // Inflate our UI from its XML layout description.
        setContentView(R.layout.goalrole_list);
        TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 64);
        
        // On phones only the left list pane is shown; the right pane is used only in tablet mode.
        if (!isTabletMode())
        	findViewById(R.id.LinearLayoutRight).setVisibility(View.GONE);
        
        setupListItemContextMenu();
        getListView().setFastScrollEnabled(true);
        // Registered on the left pane so that onOptions can open the same menu with
        // openContextMenu.
        registerForContextMenu(findViewById(R.id.LinearLayoutLeft));
        
        // Removing the default indicator leaves imageViewExpander, set in getGroupView, as the
        // only expand/collapse icon.
        getExpandableListView().setGroupIndicator(null);
        
        setupCursorAndListView();
        
        // Wires the inline add-role row; initializeAddRole returns early if the view is null.
        initializeAddRole(findViewById(R.id.goalListAdd));
        
        ((TextView)findViewById(R.id.textViewName)).setText(R.string.create_role);
    }
    
    /**
     * Create a cursor for the user filtered contents (if any)
     */
    //----------------------------------------------------------------------------
    public Cursor runQuery(CharSequence constraint) 
    {
        // Kept in the field so later buildCursor calls, from refreshList or getTTSForList, reapply
        // the same filter.
        mUserFilterStr = constraint.toString();

        Cursor c = buildCursor();

        // A managed cursor follows the activity lifecycle. A null result means App.DB was not set.
        if (c != null)
            startManagingCursor(c);

        return c;
    }
    
    @Override
    protected void onResume() 
    {
        // With no database nothing else here can run, so lastScreen is not updated either.
        super.onResume();
        
        if (App.DB == null)
        	return;

        // Records this screen as the last one shown, keyed by class name.
        App.setPrefStr("lastScreen", RolesListActivityPlanPlus.class.getName());
        
        // Re-expands the groups from the ids kept in onSaveInstanceState. On a first start the
        // array is null and nothing expands.
        if (m_lExpandedIds != null)
        	expandGroups(m_lExpandedIds);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // Every menu item goes through the base class's onMenuItem dispatcher by id.
        return onMenuItem(item.getItemId());
    }

    //------------------------------------------------------------------
    @Override protected boolean onView(int iListPosition, long lRecordId) 
    {
        // Nothing opens unless the base call returns true. On tablets the record goes to the right
        // pane. On phones an editor is started, and its type depends on the group position.
        boolean bResult = super.onView(iListPosition, lRecordId);
        
        if (bResult) 
        {
        	if (isTabletMode())
        		showTabletViewRecord(lRecordId);
        	else
        	{
                // Remember for later, this is where we are
                m_iCursorPosition = iListPosition;
                
                // A group position (0 or more) opens the sub-role editor; -1 opens the role
                // editor. Both use request code ACTIVITY_VIEWRECORD.
                if (m_iGroupPos >= 0)
        		{
                    // Display the edit activity
                    Uri uri = ContentUris.withAppendedId(SubRoles.CONTENT_URI, lRecordId);
                    Intent intent = new Intent(getContext(), SubRolesEditActivityPlanPlus.class);
                    intent.setData(uri);
                    intent.setAction(Intent.ACTION_EDIT);
                    startActivityForResult(intent, ACTIVITY_VIEWRECORD);
        		}
        		else
        		{
                    // Display the edit activity
                    Uri uri = ContentUris.withAppendedId(Roles.CONTENT_URI, lRecordId);
                    Intent intent = new Intent(getContext(), RolesEditActivityPlanPlus.class);
                    intent.setData(uri);
                    intent.setAction(Intent.ACTION_EDIT);
                    startActivityForResult(intent, ACTIVITY_VIEWRECORD);
        		}
        	}
        }
        
        return(bResult);
    }
    
    //------------------------------------------------------------------
    @Override protected void onAdd() 
    {
        // Tablets show an empty editor in the right pane, with id 0 meaning a new record. Phones
        // start RolesEditActivityPlanPlus with ACTION_INSERT.
        super.onAdd();
        
    	if (isTabletMode())
    	{
            // Display the edit activity
    		showTabletEditRecord(0);
    	}
    	else
    	{
	    	// Request code ACTIVITY_ADDRECORD makes onActivityResult requery so the new role appears.
	    	Intent intent = new Intent(this, RolesEditActivityPlanPlus.class);
	        intent.setAction(Intent.ACTION_INSERT);
	        startActivityForResult(intent, ACTIVITY_ADDRECORD);
    	}
    }
    
    @Override 
    protected void onDelete(final long lRecordId)
    {
        // The name is read first so the confirmation can show it; if the record is missing, the
        // message shows an empty name. m_iGroupPos below 0 means a role row, otherwise a sub-role
        // row.
        super.onDelete(lRecordId);
    
        String szRoleName = "";
        
        if(m_iGroupPos < 0)
        {
	        Cursor cursor = Roles.Instance.getRecord(lRecordId);
	        if (cursor != null)
	        {
	            if (cursor.moveToFirst())
	                szRoleName = cursor.getString(FIELD_NAME);
	            
	            cursor.close();
	        }
        }
        else
        {
	        Cursor cursor = SubRoles.Instance.getRecord(lRecordId);
	        if (cursor != null)
	        {
	            if (cursor.moveToFirst())
	            	szRoleName = cursor.getString(FIELD_SUB_NAME);
	            
	            cursor.close();
	        }
        }

        // Nothing is deleted until Yes is tapped; No only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.Delete);
        builder.setMessage(Utility.getString(getString(R.string.confirm_delete_item), szRoleName));
        builder.setNegativeButton(R.string.No, null);
        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) 
            {
                // Inside the listener, m_iGroupPos is read again at the moment Yes is tapped, not
                // when the dialog was built.
                SimpleCursorTreeAdapter adapter = (SimpleCursorTreeAdapter)getExpandableListAdapter();
                
                Cursor cursor = adapter.getCursor();
                
                if (m_iGroupPos < 0)
                    Roles.Instance.deleteRecord(lRecordId);
                else
                    SubRoles.Instance.deleteRecord(lRecordId);
                
                // Requery refreshes the same group cursor in place, and then the adapter redraws.
                cursor.requery();
                adapter.notifyDataSetChanged();
                
                // On tablets the right pane moves to the first non-private role, or to id 0 if
                // none is left, because the deleted record can no longer be shown.
                if (isTabletMode())
                {
                	m_lViewRecordId = getFirstNonPrivateRecordId(cursor);
                	showTabletViewRecord(m_lViewRecordId);
                }
                
                // Roles report 1013, the same value getRecordType returns; sub-roles report 1015.
                if (m_iGroupPos < 0)
                	onUserDeletedRecord(1013, lRecordId);
                else
                    onUserDeletedRecord(1015, lRecordId);
            }
        });
        builder.show();
    }

    //------------------------------------------------------------------
    // iBaseRow is the absolute row position of the selected row on screen
    // lRecordId is passed in (instead of the cursor position) to handle groups and children
    @Override
    //------------------------------------------------------------------
    protected boolean onEdit(int iBaseRow, long lRecordId, Bundle bundleInfo) 
    {
        // On tablets, a record id of 0 keeps the last viewed id, and if that is also 0 no editor
        // is shown. On phones the editor type follows m_iGroupPos as in onView, any bundleInfo is
        // copied into the intent extras, and results come back with ACTIVITY_EDITRECORD.
        boolean bResult = super.onEdit(iBaseRow, lRecordId, bundleInfo);
        
        if (bResult) 
        {
        	if (isTabletMode())
        	{
        		if (lRecordId != 0)
        			m_lViewRecordId = lRecordId;
        		
        		if(m_lViewRecordId != 0)
        			showTabletEditRecord(m_lViewRecordId, bundleInfo);
        	}
        	else
        	{
                if (m_iGroupPos >= 0)
                {
                    // Display the edit activity
                    Uri uri = ContentUris.withAppendedId(SubRoles.CONTENT_URI, lRecordId);
                    Intent intent = new Intent(getContext(), SubRolesEditActivityPlanPlus.class);
                    intent.setData(uri);
                    intent.setAction(Intent.ACTION_EDIT);
                    if (bundleInfo != null)
                        intent.putExtras(bundleInfo);
                    startActivityForResult(intent, ACTIVITY_EDITRECORD);
                }
                else
                {
                    // Display the edit activity
                    Uri uri = ContentUris.withAppendedId(Roles.CONTENT_URI, lRecordId);
                    Intent intent = new Intent(getContext(), RolesEditActivityPlanPlus.class);
                    intent.setData(uri);
                    intent.setAction(Intent.ACTION_EDIT);
                    if (bundleInfo != null)
                        intent.putExtras(bundleInfo);
                    startActivityForResult(intent, ACTIVITY_EDITRECORD);
                }
        	}
        }
        
        return(bResult);
    }
    
    @Override
    protected void onOptions() 
    {
        // When alternate context items exist, the options list screen opens. Otherwise the
        // long-press context menu opens on the left pane.
        super.onOptions();

        if (m_arrayAlternateContextItems != null)
        {
            startActivity(new Intent(getContext(), OptionsListActivity.class));
        }
        else
            openContextMenu(findViewById(R.id.LinearLayoutLeft));
    }

    //------------------------------------------------------------------------------------------------------------
    // bRequery rebuilds the cursor instead of requerying the current one
    //------------------------------------------------------------------------------------------------------------
    protected void refreshList(boolean bRequery)
    {
        // Example: refreshList(false) with a live cursor only requeries it. refreshList(true), or
        // a null cursor, closes the old cursor and gives the adapter a fresh buildCursor result,
        // which also picks up changes to the filter or privacy flags.
        SimpleCursorTreeAdapter adapter = (SimpleCursorTreeAdapter) getExpandableListAdapter();
        
        try 
        {
            Cursor cursor = getCursor();

            if ((bRequery) || (cursor == null))
            {
                if (cursor != null)
                	cursor.close();
                cursor = buildCursor();

                if (cursor != null)
                    adapter.changeCursor(cursor);
            }
            else 
            	cursor.requery();
        } 
        catch (Exception ex)
        {
            // Any failure falls back to a full rebuild, so the adapter does not keep the cursor
            // that failed.
            Log.e(TAG, "refreshList()", ex);
            
            Cursor cursor = getCursor();
            if (cursor != null)
            	cursor.close();
            cursor = buildCursor();

            if (cursor != null)
                adapter.changeCursor(cursor);
        }
    }
    
    /**
     * build and execute the query to get records in the database
     */
    //------------------------------------------------------------------------------------------------------------
    protected Cursor buildCursor() 
    {
        // Set the sort order
    	mSortStr = "sortOrder ASC, name COLLATE LOCALIZED ASC";

        // Private rows are hidden when m_bHidePrivate is set, or when m_bMaskPrivate is set and no
        // name filter is typed. With a filter typed, masked private rows stay in the result.
        boolean bHidePrivateOnly = m_bHidePrivate;

        if (m_bMaskPrivate && ((mUserFilterStr == null) || (mUserFilterStr.length() == 0)))
            bHidePrivateOnly = true;
        
        String szWhere = null;
        ArrayList<String> whereArgs = new ArrayList<String>();
        // Example: filter "ab" with private hiding gives "name LIKE ? AND private<>1" and args
        // {"%ab%"}. No filter with hiding gives "private<>1" and null args. Neither gives a null
        // where clause, which returns all roles.
        if ((mUserFilterStr != null) && (mUserFilterStr.length() > 0))
        {
            szWhere = "name LIKE ?";
            whereArgs.add("%" + mUserFilterStr + "%");
        }
        if (bHidePrivateOnly)
            szWhere = ((szWhere == null) ? "" : szWhere + " AND ") + "private<>1";
        
        Cursor cursor = null;
        // Without a database the cursor stays null; callers check for this.
        if (App.DB != null)
		{
        	cursor = Roles.Instance.getRecords(ROLE_FIELDS, szWhere,
        			whereArgs.isEmpty() ? null : whereArgs.toArray(new String[0]), mSortStr);
        	m_cLastQueryInfo = Roles.Instance.m_cLastQueryInfo;
		}
        
        // On tablets, when no record is chosen yet, the first non-private role becomes the default
        // right-pane record. This moves the new cursor's position.
        if (isTabletMode() && m_lViewRecordId == 0 && cursor != null)
        	m_lViewRecordId = getFirstNonPrivateRecordId(cursor);
        
        // Null during the first build in setupCursorAndListView, because the binder is created
        // after the cursor.
        if (m_cRoleViewTreeBinder != null)
            m_cRoleViewTreeBinder.resetHeaders();

        return(cursor);
    }
    
    //------------------------------------------------------------------------------------------------------------
    protected boolean isPrivate(int position)
    {
        // position is a row in the group cursor. A missing cursor or an out-of-range position
        // counts as not private, and only a private value of exactly 1 counts as private.
        SimpleCursorTreeAdapter adapter = (SimpleCursorTreeAdapter)getExpandableListAdapter();
        Cursor cursor = adapter.getCursor();
        
        if (cursor != null) {
            if (cursor.moveToPosition(position))
            {
                long lPrivate = cursor.getLong(FIELD_PRIVATE);
                return(lPrivate==1);
            }
        }
        return(false);
    }
    
    protected long getFirstNonPrivateRecordId()
    {
        // Runs the same search on the adapter's current group cursor.
        SimpleCursorTreeAdapter adapter = (SimpleCursorTreeAdapter)getExpandableListAdapter();
        Cursor cursor = adapter.getCursor();
        return (getFirstNonPrivateRecordId(cursor));
    }
    
    protected long getFirstNonPrivateRecordId(Cursor cursor)
    {
    	// Walks forward past rows whose private column is 1. Example: private values 1, 1, 0
    	// return the third row's _id; values 1, 1 run off the end and return 0; an empty cursor
    	// also returns 0. The cursor is left on the row it found.
    	if (cursor.moveToFirst())
    	{
        	while (cursor.getInt(FIELD_PRIVATE) == 1)
        		if (!cursor.moveToNext())
        			break;
        	
        	if (!cursor.isAfterLast())
        		return (cursor.getLong(FIELD_ID));
    	}
    	
    	return(0);
    }
    
    @Override
    protected ArrayList<String> getTTSForList(int topIndex, int maxCount)
    {
        // Returns null, not an empty list, when no database is open.
        if (App.DB == null)
            return null;
        
        ArrayList<String> list = new ArrayList<String>();
        
        // A separate cursor is built and closed here, so the list's own cursor position is not
        // disturbed. FIELD_NAME is "name". A topIndex past the end or a maxCount of 0 gives an empty
        // list.
        Cursor cursor = buildCursor();
        if (cursor != null)
        {
            boolean moved = cursor.moveToPosition(topIndex);
            
            // Example: topIndex 2 and maxCount 3 on five rows speak rows 2, 3 and 4. On three
            // rows, only row 2 is spoken.
            while (moved && maxCount > 0)
            {
                String name = cursor.getString(FIELD_NAME);
                
                list.add(RolesListActivityPlanPlus.getTTSForEntry(getContext(), name));
                moved = cursor.moveToNext();
                maxCount--;
            }
            
            cursor.close();
        }
        
        return list;
    }

    //------------------------------------------------------------------------------------------------------------
    protected void setupCursorAndListView()
    {
           // The adapter is built even when App.DB is null, with a null cursor, so the list still
           // gets an adapter. buildCursor may already have set m_lViewRecordId for tablets.
           try {
             Cursor cursor = null;
             String szFrom[] = null;
             int iTo[] = null;
             String szFromChildren[] = null;
             int iToChildren[] = null;
             
             if (App.DB != null)
             {
                // Use an existing ListAdapter that will map an array of strings to TextViews //
                //----------------------------------------------------------------------------
                cursor = buildCursor();

                // The first tablet record is shown only when no tablet activity is displayed yet.
                if (isTabletMode())
                	if (m_cTabletActivity == null)
                		showTabletViewRecord(m_lViewRecordId);
             }
                 // Group rows map name, private and _id. The _id goes to textViewCount, where the
                 // binder replaces it with a sub-role count.
                 szFrom = new String[]        {"name", "private", "_id"};
                 iTo = new int[]                {R.id.textViewName, R.id.imageViewPrivate, R.id.textViewCount};
                                                 
             // Child rows show only the name and the private lock.
             szFromChildren = new String[]        {"name", "private"};
             iToChildren = new int[]                {R.id.textViewName, R.id.imageViewPrivate};

                 SimpleCursorTreeAdapter adapter = new RoleCursorTreeAdapter(
                         getContext(), // Context context, 
                         cursor, // Cursor cursor, 
                         R.layout.role_row, // int groupLayout,
                         R.layout.role_row, // int collapsedGroupLayout,
                         szFrom, // String[] groupFrom,
                         iTo, // int[] groupTo,
                         R.layout.subrole_row, // int childLayout,
                         R.layout.subrole_row, // int lastChildLayout,
                         szFromChildren, // String[] childFrom,
                         iToChildren);    // int[] childTo)
                 // Created after the cursor, so the resetHeaders call in buildCursor was skipped
                 // for this first build.
                 m_cRoleViewTreeBinder = new RoleViewTreeBinder(getContext());
                 adapter.setViewBinder(m_cRoleViewTreeBinder);
             
                 // setup type to search filter
                 adapter.setFilterQueryProvider(this);
                 // Registering this activity as the filter provider sends type-to-filter text
                 // through runQuery.
                 setListAdapter(adapter);
             
             // Support for left and right swipe (for erase gesture)
             //----------------------------------------------------------------------------
             setupRightLeftSwipeListener();
             
             // Keys typed on the list start a local search instead of being ignored.
             setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);
         } catch (Exception ex) {
        	 // Any setup failure is only logged; the list may then have no adapter.
        	 Log.e(TAG, "setupCursorAndListView()", ex);
         }
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Edits return here with ACTIVITY_VIEWRECORD (view) or ACTIVITY_EDITRECORD (edit). Groups are re-expanded from the ids
        // saved last in onSaveInstanceState.
        if ( (requestCode == ACTIVITY_VIEWRECORD) || 
             (requestCode == ACTIVITY_EDITRECORD) ) 
        {
            m_cRoleViewTreeBinder.resetHeaders();
            notifyDataSetChanged();
            expandGroups(m_lExpandedIds);
        }
         
        // Inserts add rows, so this path requeries the cursor. The edit codes ACTIVITY_VIEWRECORD and ACTIVITY_EDITRECORD only
        // notify and re-expand.
        if (requestCode == ACTIVITY_ADDRECORD) 
        {
            m_cRoleViewTreeBinder.resetHeaders();
            // Requery, not rebuild, keeps the current filter and cursor. A null cursor is skipped.
            Cursor c = getCursor();
            if (c != null)
            	c.requery();
            notifyDataSetChanged();
            expandGroups(m_lExpandedIds);
        }
    }

    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
        // Cleared so the next instance does not inherit a position from this one.
        m_iCursorPosition = -1;
    }
    
    protected String getContextMenuSelectionName()
    {
        // Returns the name for the long-pressed row. It is "*****" when masking is on and the row
        // is private, and empty if the row cannot be read.
        String szName = "";

        // Roles are read from the group cursor at m_iContextRecordPosition. Sub-roles are fetched
        // by m_lContextRecordID, because children live in separate cursors.
        if(m_iGroupPos < 0)
        {
        	Cursor cursor = getCursor();
        	if ((m_iContextRecordPosition >= 0) && (cursor != null))
        	{
        		if (cursor.moveToPosition(m_iContextRecordPosition))
        		{
        			szName = cursor.getString(FIELD_NAME);
        			if (m_bMaskPrivate == true)
                    {
                        boolean bPrivate = cursor.getInt(FIELD_PRIVATE) == 1;
                        if (bPrivate)
                            return("*****");
                    }
        		}
        	}
        }
        else
        {
            Cursor cSubRole = SubRoles.Instance.getRecord(m_lContextRecordID);
            if (cSubRole != null)
            {
                if (cSubRole.moveToFirst())
                {
                    szName = cSubRole.getString(FIELD_SUB_NAME);
                    if (m_bMaskPrivate == true)
                    {
                        boolean bPrivate = cSubRole.getInt(FIELD_SUB_PRIVATE) == 1;
                        if (bPrivate)
                            szName = "*****";
                    }
                    
                }
                cSubRole.close();
            }
        }

        return(szName);
    }

    /**
     * Returns the text to speak for a role name
     */
    public static final String getTTSForEntry(Context context, String szRole)
    {
        // Returns the role name unchanged, or an empty string for a null name; the context does
        // not change the result.
        String szResult = "";

        if (szRole == null)
            return(szResult);

        szResult = szRole;
        if (context == null)
            return(szResult);

        return(szResult);
    }
    
    /**
     * Tree adapter whose groups come from the cursor it is given and whose children are queried
     * per group in getChildrenCursor. It styles newly inflated rows, tags rows with their
     * positions and role ids, and adjusts each group row's icons and bars by expansion state and
     * position.
     */
    protected class RoleCursorTreeAdapter extends SimpleCursorTreeAdapter 
    {
        protected int m_iStyle = 0;
        protected int m_iStyleSmall = 0;
        protected GestureDetector m_gestureDetector = null;
        protected int m_iPosition = -1;
        /**
         * Display metrics, loaded by each constructor.
         */
        protected DisplayMetrics m_dm = null;
        
        public RoleCursorTreeAdapter(Context context, Cursor cursor, int groupLayout,
                    int collapsedGroupLayout, String[] groupFrom, int[] groupTo,
                    int childLayout, int lastChildLayout, 
                    String[] childFrom, int[] childTo) 
        {
            // Each constructor matches one SimpleCursorTreeAdapter constructor and then loads the
            // display metrics.
            super(context, cursor, groupLayout, collapsedGroupLayout, 
                    groupFrom, groupTo, childLayout, lastChildLayout,
                    childFrom, childTo);
            
            m_dm = App.getDisplayMetrics(context);            
        }
        
        public RoleCursorTreeAdapter(Context context, Cursor cursor, int groupLayout,
                    int collapsedGroupLayout, String[] groupFrom, int[] groupTo,
                    int childLayout, String[] childFrom, int[] childTo) 
        {
            super(context, cursor, groupLayout, collapsedGroupLayout, 
                    groupFrom, groupTo, childLayout, childFrom,
                    childTo);
            
            m_dm = App.getDisplayMetrics(context);
        }
        
        public RoleCursorTreeAdapter(Context context, Cursor cursor, int layout,
                String[] from, int[] to, int childLayout,
                String[] childFrom, int[] childTo) 
        {
            super(context, cursor, layout, from, to, childLayout,
                    childFrom, childTo);
            
            m_dm = App.getDisplayMetrics(context);            
        }

        @Override
        public View newChildView(Context context, Cursor cursor,
                boolean isLastChild, ViewGroup parent) 
        {
            // newChildView runs only when a row is inflated, not when a row is recycled, so the
            // style and fonts are applied once per row view.
            View v = super.newChildView(context, cursor, isLastChild, parent);
            
            // Apply the list text style to the new row
            TextView textView = (TextView)v.findViewById(R.id.textViewName);

            textView.setTextAppearance(getContext(), getStyle());
            BaseActivity.updateAllFonts((ViewGroup)v);
            
            return v;
        }

        @Override
        public View newGroupView(Context context, Cursor cursor,
                boolean isExpanded, ViewGroup parent) 
        {
            final View v = super.newGroupView(context, cursor, isExpanded, parent);
            
            // Apply the list text style to the new row
            TextView textView = (TextView)v.findViewById(R.id.textViewName);
            textView.setTextAppearance(getContext(), getStyle());
            BaseActivity.updateAllFonts((ViewGroup)v);
            
            // The click listener is set once per inflated row. The role id it needs is read from
            // the tag that bindGroupView refreshes on every bind, so a recycled row acts for the
            // role it currently shows.
            View childLayout = v.findViewById(R.id.linearLayoutCreateNewSubGoal);
            childLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Unboxing the tag relies on bindGroupView having already stored a Long here.
                    long lParentRoleID = (Long)v.getTag();
                    onCreateNewSubRole(lParentRoleID);
                }
            });
            
            return v;
        }
        
        @Override
        protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) 
        {
            super.bindChildView(view, context, cursor, isLastChild);
            // The tag is the row's position within its own group's child cursor, not its position
            // in the whole list.
            final int position = cursor.getPosition();
            
            view.setTag(position);
        }
        
        @Override
        protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) 
        {
            super.bindGroupView(view, context, cursor, isExpanded);
            
            // We'll be the context sensitive to the cursor position value
            //--------------------------------------------------------------------------------
            final int position = cursor.getPosition();
            
            // Tagged with the group cursor position.
            view.setTag(position);
            
            View childLayout = view.findViewById(R.id.linearLayoutCreateNewSubGoal);
            // Holds the role _id that the create-sub-role listener, installed in newGroupView,
            // reads.
            childLayout.setTag(cursor.getLong(FIELD_ID));
        }

        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) 
        {            
            // Children are the sub-roles whose parentID equals the group's _id, in sortOrder.
            // Example: a group row with _id 7 runs parentID=? with the argument "7".
            Cursor cursor = SubRoles.Instance.getRecords(SUBROLE_FIELDS, "parentID=?", 
                    new String[] {Long.toString(groupCursor.getLong(FIELD_ID))}, "sortOrder ASC");

            return cursor;
        }

        @Override
        public void onGroupExpanded(int groupPosition) 
        {
            // Only delegates to the superclass.
            super.onGroupExpanded(groupPosition);
        }
        
        @Override
        public void onGroupCollapsed(int groupPosition) 
        {
            super.onGroupCollapsed(groupPosition);
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {
            // Example: with four groups, settingsBarLast shows when group 3 is expanded and hides
            // when group 2 is expanded or group 3 is collapsed. The create-sub-item row appears
            // only for expanded groups whose name is not "personal balance" in any letter case.
            View v = super.getGroupView(groupPosition, isExpanded, convertView, parent);
            
            // The "personal balance" role does not get the "create sub item" button
            Cursor cursor = getGroup(groupPosition);
            // The name is read from the group cursor, which getGroup has moved to groupPosition.
            String szName = cursor.getString(FIELD_NAME);
        	if (!isExpanded || szName.equalsIgnoreCase("personal balance"))
            {
                View v2 = v.findViewById(R.id.linearLayoutCreateSubItem);
                v2.setVisibility(View.GONE);
            }
            else
            {
                View v2 = v.findViewById(R.id.linearLayoutCreateSubItem);
                v2.setVisibility(View.VISIBLE);
            }
        	
            // Only show the bottom line for the last group when it is expanded
            final View viewLast = v.findViewById(R.id.settingsBarLast); 
        	if (!isExpanded || groupPosition != getGroupCount() - 1)
        		viewLast.setVisibility(View.GONE);
        	else
        		viewLast.setVisibility(View.VISIBLE);
        	
        	// Use the same expand/collapse icons the Calendar ListView does
			final ImageView iv = ((ImageView)v.findViewById(R.id.imageViewExpander));
			if (isExpanded)
				iv.setImageResource(R.drawable.ic_expand_open_black);
			else
				iv.setImageResource(R.drawable.ic_expand_closed_black);
			
            return v;
        }
    }
    
    /**
     * Sets lock icons for the private column and replaces the _id text in textViewCount with a
     * sub-role count. Any other column returns false and is bound by the adapter's default
     * handling.
     */
    protected class RoleViewTreeBinder implements SimpleCursorTreeAdapter.ViewBinder
    {
        private ClxSimpleDateFormat m_dtFmtDate = null;
        private ClxSimpleDateFormat m_dtFmtTime = null;
        
        RoleViewTreeBinder(Context context)
        {
            // Date and time formats are built from the context once, when the binder is created.
            m_dtFmtDate = ClxSimpleDateFormat.getMediumDateFormat(context);
            m_dtFmtTime = ClxSimpleDateFormat.getTimeFormat(context);
        }
        
        public boolean setViewValue(View view, Cursor cursor, int iColumnIndex)
        {
            boolean bResult = false;

            // Column 2 is private in both projections, so both group and child rows get the lock
            // icon: 0 shows it open, and any other value shows it locked.
            if (iColumnIndex == 2) 
            {
                long lPrivate = cursor.getLong(iColumnIndex);
                ImageView iv = (ImageView)view;
                if (lPrivate == 0)
                    iv.setImageResource(R.drawable.lock_open);
                else
                    iv.setImageResource(R.drawable.lock_locked_red);
                bResult = true;
            }
            
            // Matched by view id because textViewCount is bound from _id, and that id is used to
            // count the children. Example: 0 gives empty text, 1 gives step_1, and 3 gives step_x
            // filled with "3".
            if (view.getId() == R.id.textViewCount)
            {
            	String szSubRoleCount = "";
            	long lRoleID = cursor.getLong(iColumnIndex);
            	// Runs one count query for each bound group row.
            	int iSubRolesCount = SubRoles.Instance.getRecordCount("parentID=?", new String[]{Long.toString(lRoleID)});
            	if (iSubRolesCount == 1)
            		szSubRoleCount = RolesListActivityPlanPlus.this.getString(R.string.step_1);
            	else if (iSubRolesCount == 0)
            		szSubRoleCount = "";
            	else
            		szSubRoleCount = Utility.getString(RolesListActivityPlanPlus.this.getString(R.string.step_x), Integer.toString(iSubRolesCount));
            			
            	((TextView)view).setText(szSubRoleCount);
            	bResult = true;
            }
            
            return bResult;
        }
        
        /**
         * Called from buildCursor and after editor results, so both call sites stay in place even
         * though roles need no action.
         */
        protected void resetHeaders()
	    {
    		// Nothing needed for Roles as there are no group headers
	    }
   }

    /**
     * Called from the create-sub-role click in a group row, with that row's role id.
     */
    private void onCreateNewSubRole(long lParentRoleID)
    {
    	// Uses ACTIVITY_ADDRECORD like onAdd, so the new sub-role appears after a requery. The parent id
    	// travels as "extraParentID".
    	Log.d(TAG, "onCreateNewSubRole(" + lParentRoleID + ")");
        Intent intent = new Intent(this, SubRolesEditActivityPlanPlus.class);
        intent.setAction(Intent.ACTION_INSERT);
        intent.putExtra("extraParentID", lParentRoleID);
        startActivityForResult(intent, ACTIVITY_ADDRECORD);
    }
    
    protected void initializeAddRole(View view)
    {
        // If the view is null, the add row is left unwired.
        if (view == null)
            return;
        
        // Each child is tagged with the container, so the listeners below can reach their sibling
        // views through v.getTag().
        view.findViewById(R.id.textViewName).setTag(view);
        view.findViewById(R.id.textViewSave).setTag(view);
        view.findViewById(R.id.editTextName).setTag(view);
        
        ((TextView)view.findViewById(R.id.textViewName)).setText(getString(R.string.create_goal));
        ((TextView)view.findViewById(R.id.textViewSave)).setText(((TextView)view.findViewById(R.id.textViewSave)).getText().toString().toUpperCase());
        
        // Tapping the label swaps it for the edit field. Focus and the keyboard are posted to
        // m_handler, so they run after the visibility change is processed.
        view.findViewById(R.id.textViewName).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final View view = (View)v.getTag();
                view.findViewById(R.id.textViewName).setVisibility(View.GONE);
                view.findViewById(R.id.editTextName).setVisibility(View.VISIBLE);
                m_handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        view.findViewById(R.id.editTextName).requestFocus();
                        showKeyboard(view.findViewById(R.id.editTextName));
                    }
                });
            }
        });

        view.findViewById(R.id.textViewSave).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final View view = (View)v.getTag();
                // The typed text is passed as it is, and onAddRole ignores blank names. The row
                // then returns to its label state and the field is emptied.
                String szName = ((EditText)view.findViewById(R.id.editTextName)).getText().toString();
                onAddRole(szName);
                view.findViewById(R.id.textViewName).setVisibility(View.VISIBLE);
                view.findViewById(R.id.editTextName).setVisibility(View.GONE);
                view.findViewById(R.id.editTextName).clearFocus();
                ((EditText)view.findViewById(R.id.editTextName)).setText("");
            }
        });

        // Leaving the field without saving discards the text and restores the label.
        view.findViewById(R.id.editTextName).setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                final View view = (View)v.getTag();
                if (!hasFocus)
                {
                    ((EditText)view.findViewById(R.id.editTextName)).setText("");
                    view.findViewById(R.id.textViewName).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.editTextName).setVisibility(View.GONE);
                    view.findViewById(R.id.editTextName).clearFocus();
                }
            }
        });
    }

    private void onAddRole(String szName)
    {
        // Null or whitespace-only names add nothing. Example: "  Health " is stored as "Health".
        if (szName == null || szName.trim().length() == 0)
            return;
        
        szName = szName.trim();

        Log.d(TAG, "onAddRole() " + szName);
        
        // A new role goes after all existing ones: a highest sortOrder of 4 gives 5.
        int highestOrder = Roles.Instance.getHighestSortOrder() + 1;
        
        ContentValues values = new ContentValues();
        values.put("name", szName);
        values.put("sortOrder", highestOrder);
        // modifiedHH gets the current time in milliseconds.
        values.put("modifiedHH", System.currentTimeMillis());

        // Add the new role
        Roles.Instance.addRecord(values);
        
        // Refreshes the list so the new role appears.
        refreshList();
    }
    
    //------------------------------------------------------------------------------------------------------------
    @Override protected void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
        
        // Kept in the field as well as in the bundle, because onResume and onActivityResult read
        // the field.
        m_lExpandedIds = getExpandedGroupIds();
        outState.putLongArray("expandedGroupIds", m_lExpandedIds);
    }

    //------------------------------------------------------------------------------------------------------------
    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) 
    {
        super.onRestoreInstanceState(savedInstanceState);
        
        // Groups are expanded straight from the bundle; the field is left as it was.
        long[] expandedGroupIds = savedInstanceState.getLongArray("expandedGroupIds");
        expandGroups(expandedGroupIds);
    }

    @Override
    protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.adjustContextMenu(menu, menuInfo);
		
		if (menu != null)
		{
			// The note items are hidden for roles; the null checks cover menus that do not contain
			// them.
			MenuItem item = menu.findItem(R.id.item_menu_copynote);
			if (item != null)
				item.setVisible(false);
			item = menu.findItem(R.id.item_menu_edit_note);
			if (item != null)
				item.setVisible(false);
		}
	}

	/**
	 * Overrides the base hook with no action for roles.
	 */
	@Override
	protected void onGroupCollapse(int groupPosition)
	{
		
	}

	@Override
	protected boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
	{
		// Reports the group click as not handled.
		return false;
	}
	
	@Override
	protected int getMenuId()
	{
		return R.menu.mainmenu;
	}
	
	@Override
	protected int getEditLayoutId()
	{
		// Editing and viewing both use the same layout resource.
		return R.layout.goal_edit;
	}
	
	@Override
	protected int getViewLayoutId()
	{
		return R.layout.goal_edit;
	}

	@Override
	protected int getVoiceCommandAppID()
	{
		// Fixed id returned to the base class.
		return 5;
	}

	@Override
	protected void createTabletModeActivities()
	{
		// In tablet mode, roles are edited through this one embedded instance.
		m_cEditActivity = new RolesEditActivityPlanPlus();
		updateTabletModeActivities();
	}
	
	@Override
	protected int getRecordType()
	{
		// The same value onDelete reports for deleted roles.
		return 1013;
	}
	
	public static Intent getLaunchIntent(Context context)
    {
        // Explicit intent for opening this list from other screens.
        return new Intent(context, RolesListActivityPlanPlus.class);
    }
}
