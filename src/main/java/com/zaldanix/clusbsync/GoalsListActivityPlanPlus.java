/*
 * Shows goals as expandable list groups, with each goal's sub-goals as its children, and lets the
 * user add, view, edit and delete both kinds. buildCursor queries goals with the current filter
 * and private-masking rule, GoalCursorTreeAdapter fetches each group's sub-goals on demand, and
 * GoalViewTreeBinder formats dates, lock icons and sub-goal counts. Taps and context-menu actions
 * go through the base class handlers; m_iGroupPos decides whether a goal or a sub-goal editor
 * opens, either as a separate activity or in the tablet pane. After an editor returns, the list is
 * refreshed and the groups saved in m_lExpandedIds are expanded again.
 */
package com.zaldanix.clusbsync;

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
import android.widget.ListView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class GoalsListActivityPlanPlus extends BaseListActivity implements FilterQueryProvider {
	private static final String TAG = "GoalsListActivityPlanPlus";

	/**
	 * Tree adapter whose group rows are goals and child rows are sub-goals; it sets text styles
	 * and fonts when rows are created and stores row positions and goal ids as view tags when they
	 * are bound.
	 */
	protected class GoalCursorTreeAdapter extends SimpleCursorTreeAdapter {
		protected int                   m_iStyle               = 0;
		protected int                   m_iStyleSmall          = 0;
		protected GestureDetector       m_gestureDetector      = null;
		protected int                   m_iPosition            = -1;
		protected DisplayMetrics        m_dm                   = null;

		public GoalCursorTreeAdapter(Context context, Cursor cursor, int groupLayout, 
				int collapsedGroupLayout, String[] groupFrom, int[] groupTo, int childLayout, int lastChildLayout, String[] childFrom, int[] childTo) {
			super(context, cursor, groupLayout, collapsedGroupLayout, groupFrom, groupTo, childLayout, lastChildLayout, childFrom, childTo);
			m_dm = App.getDisplayMetrics(context);
		}

		public GoalCursorTreeAdapter(Context context, Cursor cursor, int groupLayout,
				int collapsedGroupLayout, String[] groupFrom, int[] groupTo, int childLayout, String[] childFrom, int[] childTo) {
			super(context, cursor, groupLayout, collapsedGroupLayout, groupFrom, groupTo, childLayout, childFrom, childTo);
			m_dm = App.getDisplayMetrics(context);
		}

		public GoalCursorTreeAdapter(Context context, Cursor cursor, int groupLayout, String[] groupFrom, int[] groupTo,
				int childLayout, String[] childFrom, int[] childTo) {
			super(context, cursor, groupLayout, groupFrom, groupTo, childLayout, childFrom, childTo);
			m_dm = App.getDisplayMetrics(context);
		}

		/**
		 * Child rows get the same styling as groups: the normal style on the name and the small
		 * style on the date, then fonts on all descendants. There is no click wiring here because
		 * child rows have no create-sub-goal button.
		 */
		@Override
	    public View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
			View vwChild = super.newChildView(context, cursor, isLastChild, parent);

			TextView textViewLabel = (TextView)vwChild.findViewById(R.id.textViewName);

			textViewLabel.setTextAppearance(getContext(), getStyle());

			textViewLabel = (TextView)vwChild.findViewById(R.id.textViewDate);
			textViewLabel.setTextAppearance(getContext(), getStyleSmall());
			
			updateAllFonts((ViewGroup)vwChild);
			
			return vwChild;
		}

		/**
		 * Styling and the create-sub-goal listener are attached once, when the view is inflated.
		 * Recycled group views keep the listener, so it must not capture any per-goal data.
		 */
		@Override
	    public View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
			View vwGroup = super.newGroupView(context, cursor, isExpanded, parent);

			TextView textViewLabel = (TextView)vwGroup.findViewById(R.id.textViewName);
			textViewLabel.setTextAppearance(getContext(), getStyle());

			textViewLabel = (TextView)vwGroup.findViewById(R.id.textViewDate);
			textViewLabel.setTextAppearance(getContext(), getStyleSmall());
			
			updateAllFonts((ViewGroup)vwGroup);
			
			// The listener reads the goal id from the button's tag rather than capturing it.
			// bindGroupView rewrites that tag on every bind, so a recycled row opens the sub-goal
			// editor for the goal it currently shows.
			vwGroup.findViewById(R.id.linearLayoutCreateNewSubGoal).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onCreateNewSubGoal((Long)view.getTag());
				}
			});
			
			return vwGroup;
		}

		@Override
		protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
			super.bindChildView(view, context, cursor, isLastChild);

			// Stores the child cursor position as the row tag, mirroring what bindGroupView does
			// for groups.
			view.setTag(cursor.getPosition());
		}

		@Override
		protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
			super.bindGroupView(view, context, cursor, isExpanded);

			view.setTag(cursor.getPosition());
			
			// FIELD_ID is column 0 of the group cursor, which is "_id" in GOAL_FIELDS. The
			// listener set in newGroupView casts this tag to Long.
			view.findViewById(R.id.linearLayoutCreateNewSubGoal).setTag(cursor.getLong(FIELD_ID));
		}

		@Override
		protected Cursor getChildrenCursor(Cursor cursor) {
			// Sub-goals of a group are those whose parentID equals the group's _id (FIELD_ID),
			// ordered by sortOrder.
			return SubGoals.Instance.getRecords(SUBGOAL_FIELDS, "parentID=?", new String[] { Long.toString(cursor.getLong(FIELD_ID)) }, "sortOrder ASC");
		}

	  	@Override
		public void onGroupExpanded(int groupPosition) {
			super.onGroupExpanded(groupPosition);
		}
	  	
	  	@Override
	  	public  void onGroupCollapsed(int groupPosition) {
	  		super.onGroupCollapsed(groupPosition);
	  	}
	  	
	  	/**
	  	 * Shows the add-sub-item strip only under an expanded group, and the closing settings bar
	  	 * only under the last group when it is expanded. With 3 groups, only group 2 expanded
	  	 * shows the bar. The expander icon replaces the indicator disabled in initializeView.
	  	 */
	  	@Override
	  	public View getGroupView (int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
	  		View vw = super.getGroupView(groupPosition, isExpanded, convertView, parent);
	  		
			vw.findViewById(R.id.linearLayoutCreateSubItem).setVisibility(isExpanded ? View.VISIBLE : View.GONE);
			vw.findViewById(R.id.settingsBarLast).setVisibility(isExpanded && groupPosition == getGroupCount() - 1 ? View.VISIBLE : View.GONE);

			((ImageView)vw.findViewById(R.id.imageViewExpander)).setImageResource(isExpanded ? R.drawable.ic_expand_open_black : R.drawable.ic_expand_closed_black);
	  		
	  		return vw;
	  	}
	}

	protected GoalViewTreeBinder m_cGoalViewTreeBinder = null;

	/**
	 * Handles group and child columns by cursor column index. Column 2 is "date" and column 3 is
	 * "private" in both GOAL_FIELDS and SUBGOAL_FIELDS, so the same branches serve both row types.
	 */
	protected class GoalViewTreeBinder implements SimpleCursorTreeAdapter.ViewBinder {
		private   ClxSimpleDateFormat   m_dtFmtDate        = null;
		private   ClxSimpleDateFormat   m_dtFmtTime        = null;

		GoalViewTreeBinder(Context context) {
			m_dtFmtDate = ClxSimpleDateFormat.getMediumDateFormat(context);
			m_dtFmtTime = ClxSimpleDateFormat.getTimeFormat(context);
		}

		protected void resetHeaders() {
		}

		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			boolean bHandled = false;

			// A date of 0 shows as blank text instead of a formatted epoch date.
			if (columnIndex == 2)
			{	long lValue = cursor.getLong(columnIndex);
				String strDateTime = lValue != 0 ? m_dtFmtDate.format(lValue) : "";

				((TextView)view).setText(strDateTime);
				bHandled = true;
			}
			else if (columnIndex == 3)
			{	// "private"
				long lPrivate = cursor.getLong(columnIndex);
				((ImageView)view).setImageResource(lPrivate ==0 ? R.drawable.lock_open : R.drawable.lock_locked_red);
				bHandled = true;
			}

			// The count view is mapped to "_id" (column 0), so neither index branch above runs for
			// it. Here the goal id is used to count its sub-goals: 0 shows empty, 1 shows the
			// singular string, and 5 shows the plural string filled with "5".
			if (view.getId() == R.id.textViewCount)
			{	
		        int iCount = SubGoals.Instance.getRecordCount("parentID=?", new String[] { Long.toString(cursor.getLong(columnIndex)) });
		        if (iCount == 1)
		        	((TextView)view).setText(getString(R.string.step_1));
		        else if (iCount == 0)
		        	((TextView)view).setText("");
		        else
		        	((TextView)view).setText(Utility.getString(getString(R.string.step_x), Integer.toString(iCount)));
				bHandled = true;
			}

			// Returning false lets SimpleCursorTreeAdapter bind the column itself, as it does for
			// the name text.
			return bHandled;
		}
	};

	
	/**
	 * Column indices into the GOAL_FIELDS and SUBGOAL_FIELDS projections. They must stay in the
	 * same order as those arrays, because cursors built from them are read by position.
	 */
	protected static final int    FIELD_ID                = 0;
	protected static final int    FIELD_NAME              = 1;
	protected static final int    FIELD_DATE              = 2;
	protected static final int    FIELD_PRIVATE           = 3;
	protected static final int    FIELD_SUB_ID            = 0;
	protected static final int    FIELD_SUB_NAME          = 1;
	protected static final int    FIELD_SUB_DATE          = 2;
	protected static final int    FIELD_SUB_PRIVATE       = 3;
	protected static final int    FIELD_SUB_PARENTID      = 4;
	protected static final String GOAL_FIELDS[] = {
		"_id", 
		"name", 
		"date",
		"private"};
	protected static final String SUBGOAL_FIELDS[] = {
		"_id", 
		"name", 
		"date",
		"private",
		"parentID"};

	/**
	 * mUserFilterStr is the current search text set by runQuery. buildCursor keeps reusing it, so
	 * later refreshes stay filtered.
	 */
	private String                     mUserFilterStr    = null;
	private String                     mSortStr          = null;
	/**
	 * Goal ids of the expanded groups, captured in onSaveInstanceState and re-applied in onResume
	 * and onActivityResult.
	 */
	private long                       m_lExpandedIds[]  = null;

	/**
	 * Static and public, so other code can read the last viewed position; it is reset to -1 in
	 * both onCreate and onDestroy.
	 */
	public    static int  	           m_iCursorPosition = -1;
	/**
	 * Copied from Goals after every goal query in buildCursor.
	 */
	public static ClSqlDatabase.QueryInfo m_cLastQueryInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_iCursorPosition = -1;
		
		// Tablet companion activities are created before the database check, so they exist even if
		// initialization fails.
		if (isTabletMode())
			createTabletModeActivities();
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Intent intent = getIntent();
		// The list always works on the goals URI when the launching intent carries no data.
		if (intent.getData() == null)
			intent.setData(Goals.CONTENT_URI);
		
		// When app initialization fails, the view is still built if the database is encrypted, and
		// access waits on password verification. Otherwise the activity finishes and shows the
		// storage-unavailable message. In both cases the context-menu id and the second
		// initializeView call below are skipped.
		if (!App.initialize(this))
        {	if (ClSqlDatabase.useEncryption(getContext()))
        	{	// We initialize the view so we don't get a false force close, but will stop until we verify the database access
            	// using the encryption password
        		this.initializeView();
        		this.verifyEncryptionPassword();
        	}        	
        	else
        	{	finish();
        		Log.d(TAG, "DejaLink.initialize() failed, sdcard likely not available");
        		DejaLink.toastMessage(getContext(), getContext().getString(R.string.sync_error_sdcard_not_available));
        	}
			
			return;
        }
		
		m_iContextMenuID = R.menu.planning_list_context;

		initializeView();
	}

	@Override
	protected void initializeView() {
		super.initializeView();
		
		// initializeView can run from the encryption path in onCreate as well as the normal path,
		// so all layout and adapter setup lives here.
		setContentView(R.layout.goalrole_list);

		TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 63);

        // The right pane is only for tablet mode and is removed entirely otherwise.
        if (!isTabletMode())
        	findViewById(R.id.LinearLayoutRight).setVisibility(View.GONE);

		setupListItemContextMenu();

		ListView listView = getListView();
		listView.setFastScrollEnabled(true);

		// The context menu is registered on the left container; onOptions opens the same menu from
		// there.
		registerForContextMenu(findViewById(R.id.LinearLayoutLeft));

		ExpandableListView expandableListView = getExpandableListView();
		// The default group indicator is removed because getGroupView draws its own expander icon.
		expandableListView.setGroupIndicator(null);

		setupCursorAndListView();

		initializeAddGoal(findViewById(R.id.goalListAdd));
	}

	/**
	 * Filter callback from the adapter. Saving the constraint before buildCursor makes that query
	 * and every later rebuild use the new filter.
	 */
	@Override
	public Cursor runQuery(CharSequence constraint) {
       	mUserFilterStr = constraint.toString();

    	Cursor cursor = buildCursor();
    	if (cursor != null)
    		startManagingCursor(cursor);
    	
        return cursor;
    }

	@Override
	protected void onResume() {
		super.onResume();
		
		// Nothing is touched when the database is not open, such as after a failed initialization.
		if (App.DB == null)
			return;

		App.setPrefStr("lastScreen", GoalsListActivityPlanPlus.class.getName());

		// Re-expands the groups saved in onSaveInstanceState.
		if (m_lExpandedIds != null)
			this.expandGroups(m_lExpandedIds);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return onMenuItem(item.getItemId()); 
	}

	/**
	 * The base class decides whether the view action applies. Only then does this open the record
	 * in the tablet pane or in an editor activity.
	 */
	@Override
	protected boolean onView(int position, long id) {
		Intent intent;

		boolean bHandled = super.onView(position, id);
		if (bHandled)
		{	if (isTabletMode())
				showTabletViewRecord(id);
			else
			{	m_iCursorPosition = position;

				// A group position (0 or more) opens the sub-goal editor; -1 opens the goal editor.
				if(m_iGroupPos >= 0)
				{	Uri uri = ContentUris.withAppendedId(SubGoals.CONTENT_URI, id);
					intent = new Intent(getContext(), SubGoalsEditActivityPlanPlus.class);
					intent.setData(uri);
					intent.setAction(Intent.ACTION_EDIT);
					// Request ACTIVITY_VIEWRECORD marks a return from viewing; onActivityResult refreshes and
					// re-expands groups.
					startActivityForResult(intent, ACTIVITY_VIEWRECORD);
				}
				else
				{	Uri uri = ContentUris.withAppendedId(Goals.CONTENT_URI, id);
					intent = new Intent(getContext(), GoalsEditActivityPlanPlus.class);
					intent.setData(uri);
					intent.setAction(Intent.ACTION_EDIT);
					startActivityForResult(intent, ACTIVITY_VIEWRECORD);
				}
			}
		}

		return bHandled;
	}

	@Override
	protected void onAdd() {
		super.onAdd();

		if (isTabletMode())
			showTabletEditRecord(0L);
		else
		{	Intent intent = new Intent(this, GoalsEditActivityPlanPlus.class);
			intent.setAction(Intent.ACTION_INSERT);
			// Request ACTIVITY_ADDRECORD marks an insert; onActivityResult requeries the cursor so the new row
			// appears.
			startActivityForResult(intent, ACTIVITY_ADDRECORD);
		}
	}

	@Override
	protected void onDelete(final long id) {
		super.onDelete(id);
		String strName = "";

		// A negative m_iGroupPos means the selected record is a goal, so its name is read from
		// Goals; otherwise from SubGoals. If the record is not found the name stays empty and the
		// confirmation still shows.
		if (m_iGroupPos < 0)
		{	Cursor cursor = Goals.Instance.getRecord(id);

			if (cursor != null)
			{	if (cursor.moveToFirst())
	            	strName = cursor.getString(FIELD_NAME);
				cursor.close();
			}
		}
		else
		{	Cursor cursor = SubGoals.Instance.getRecord(id);

			if (cursor != null)
			{	if (cursor.moveToFirst())
	            	strName = cursor.getString(FIELD_SUB_NAME);
				cursor.close();
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(R.string.Delete);
		String strMessage = getString(R.string.confirm_delete_item);

		strMessage = Utility.getString(strMessage, strName);
		builder.setMessage(strMessage);

	    builder.setNegativeButton(R.string.No, null);
	    builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
				// Runs only when the user confirms. m_iGroupPos is read again here, at click time,
				// to pick the table.
				SimpleCursorTreeAdapter adapter = (SimpleCursorTreeAdapter)getExpandableListAdapter();
				Cursor cursor = adapter.getCursor();
				
				if(m_iGroupPos < 0)
		    		Goals.Instance.deleteRecord(id);
				else
		    		SubGoals.Instance.deleteRecord(id);
				
				// The group cursor is requeried in place so the deleted row disappears without
				// rebuilding the adapter.
				cursor.requery();
				adapter.notifyDataSetChanged();
				
				// In tablet mode the pane moves to the first non-private goal, or to id 0 when
				// none remain.
				if (isTabletMode())
				{	m_lViewRecordId = getFirstNonPrivateRecordId(cursor);
					showTabletViewRecord(m_lViewRecordId);
				}
				
				// Goal deletions report 1012, the same value getRecordType returns; sub-goal
				// deletions report 1014.
				if(m_iGroupPos < 0)
		    		onUserDeletedRecord(1012, id);
				else
					onUserDeletedRecord(1014, id);
	        }
	    });

	    builder.show();
	}

	@Override
	protected boolean onEdit(int position, long id, Bundle clValues) {
		Intent intent;
		boolean bHandled = false;

		bHandled = super.onEdit(position, id, clValues);

		// In tablet mode an id of 0 keeps the previously viewed record. If no record was viewed
		// either, nothing opens.
		if (bHandled)
		{	if (isTabletMode())
			{	if (id != 0)
					m_lViewRecordId = id;
				
				if (m_lViewRecordId != 0)
					showTabletEditRecord(m_lViewRecordId, clValues);
			}
			else
			{	if(m_iGroupPos >= 0)
				{	Uri uri = ContentUris.withAppendedId(SubGoals.CONTENT_URI, id);
					intent = new Intent(getContext(), SubGoalsEditActivityPlanPlus.class);
					intent.setData(uri);
					intent.setAction(Intent.ACTION_EDIT);
					// Any values passed in are forwarded to the editor as intent extras.
					if (clValues != null)
						intent.putExtras(clValues);
					// Request ACTIVITY_EDITRECORD marks a return from editing.
					startActivityForResult(intent, ACTIVITY_EDITRECORD);
				}
				else
				{	Uri uri = ContentUris.withAppendedId(Goals.CONTENT_URI, id);
					intent = new Intent(getContext(), GoalsEditActivityPlanPlus.class);
					intent.setData(uri);
					intent.setAction(Intent.ACTION_EDIT);
					if (clValues != null)
						intent.putExtras(clValues);
					startActivityForResult(intent, ACTIVITY_EDITRECORD);
				}
			}
		}

		return bHandled;
	}

	@Override
	protected void onOptions() {	
		super.onOptions();

		// When alternate context items exist a separate options screen opens; otherwise the
		// context menu registered on the left container is shown.
		if (m_arrayAlternateContextItems != null)
		{	Intent intent = new Intent(getContext(), OptionsListActivity.class);
			startActivity(intent);
		}
		else
			openContextMenu(findViewById(R.id.LinearLayoutLeft));
	}
	
	@Override
	protected void refreshList(boolean bCreateCursor) {
		SimpleCursorTreeAdapter adapter = (SimpleCursorTreeAdapter)getExpandableListAdapter();
		
		try
		{	Cursor cursor = getCursor();
			// A new cursor is built when asked for or when none exists, and the old one is closed
			// first. Otherwise the existing cursor is requeried, keeping the current adapter.
			if (bCreateCursor || (cursor == null))
			{	// Manually refresh the list
				if (cursor != null)
					cursor.close();

				cursor = buildCursor();
				if (cursor != null)
					adapter.changeCursor(cursor);
			}
			else
			{	// Requery the existing cursor
				// On any exception the cursor is rebuilt from scratch, so a failed requery still
				// leaves the list with fresh data.
				cursor.requery();
			}
		}
		catch (Exception ex)
		{	Log.e(TAG, "refreshList()", ex);

			// Create the cursor from scratch
			Cursor cursor = getCursor();
			if (cursor != null)
				cursor.close();

			cursor = buildCursor();
			if (cursor != null)
				adapter.changeCursor(cursor);
		}
	}

	/**
	 * Builds the goal cursor from the current filter and private-masking settings. It also sets
	 * the first tablet record and resets binder headers, so every call has these side effects.
	 */
	protected Cursor buildCursor() {
		mSortStr = "sortOrder ASC, name COLLATE LOCALIZED ASC";

		// Private rows are masked when hiding is on, or when masking is on and no search text is
		// entered. With masking on and filter "abc", false is passed.
		boolean bMaskPrivate = m_bHidePrivate || (m_bMaskPrivate && (mUserFilterStr == null || mUserFilterStr.length() == 0));
		Cursor cursor = null;

        // The cursor stays null when the database is not open; callers check for null before using
        // it.
        if (App.DB != null)
        {	cursor = Goals.Instance.getRecords(GOAL_FIELDS, bMaskPrivate, mUserFilterStr, mSortStr);
            m_cLastQueryInfo = Goals.Instance.m_cLastQueryInfo;
        }

		// A first tablet record is only chosen when none is selected yet, so refreshes do not move
		// the pane away from the current record.
		if (isTabletMode() && (m_lViewRecordId == 0))
			m_lViewRecordId = getFirstNonPrivateRecordId(cursor);
		
		if (m_cGoalViewTreeBinder != null)
			m_cGoalViewTreeBinder.resetHeaders();

		return cursor;
	}

	/**
	 * Reads the private flag of the group at this position from the adapter's goal cursor, which
	 * also moves that cursor to that row. An invalid position or a missing cursor counts as not
	 * private.
	 */
	@Override
	protected boolean isPrivate(int iPosition) {
		SimpleCursorTreeAdapter adapter = (SimpleCursorTreeAdapter)getExpandableListAdapter();
		Cursor cursor = adapter.getCursor();

		if (cursor != null && cursor.moveToPosition(iPosition))
			return cursor.getLong(FIELD_PRIVATE) == 1;

		return false;
	}

	protected long getFirstNonPrivateRecordId() {
		SimpleCursorTreeAdapter adapter = (SimpleCursorTreeAdapter)getExpandableListAdapter();
		Cursor cursor = adapter.getCursor();

		return getFirstNonPrivateRecordId(cursor);
	}
	
	/**
	 * Returns the id of the first row whose private flag is not 1, or 0 for a null or empty
	 * cursor. With flags 1, 1, 0 it returns the third row's id.
	 */
	protected long getFirstNonPrivateRecordId(Cursor cursor) {
		long lRecordId = 0;

		if (cursor != null && cursor.moveToFirst())
		{	while (cursor.getInt(FIELD_PRIVATE) == 1)
			{	if (!cursor.moveToNext())
					break;
			}

			// If every row is private, the loop stops after the last row and the cursor is past
			// the end, so the result stays 0.
			if (!cursor.isAfterLast())				
				lRecordId = cursor.getLong(FIELD_ID);
		}
		
		return lRecordId;
	}

	/**
	 * Returning false leaves expand and collapse on click to the ExpandableListView.
	 */
	@Override
	protected boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		return false;
	}

	@Override 
	protected void onGroupCollapse(int groupPosition) {
		return;
	}

	/**
	 * Creates the adapter even with a null cursor, so the list exists before the database opens.
	 * Any exception is logged and the rest of the setup is skipped.
	 */
	protected void setupCursorAndListView() {
		try
    	{	SimpleCursorTreeAdapter adapter;
			Cursor cursor = null;

	        // In tablet mode the pane shows the first record chosen by buildCursor, unless a
	        // tablet activity already exists.
	        if (App.DB != null)
	        {	cursor = buildCursor();

	        	if (isTabletMode() && (m_cTabletActivity == null))
	        		showTabletViewRecord(m_lViewRecordId);
	        }
	        
			// Set the cursor view for the main list
	        adapter = new GoalCursorTreeAdapter(getContext(), cursor, R.layout.goal_row, R.layout.goal_row,
	                new String[] { "name", "date", "private", "_id"}, // Name of fields
	                new int[] {R.id.textViewName, R.id.textViewDate, R.id.imageViewPrivate, R.id.textViewCount},    // Id of view to put fields into
	                R.layout.subgoal_row, R.layout.subgoal_row,
	                new String[] { "name", "date", "private" }, // Name of fields
	                new int[] {R.id.textViewName, R.id.textViewDate, R.id.imageViewPrivate });    // Id of view to put fields into

	        // The binder is kept in a field so buildCursor and onActivityResult can call
	        // resetHeaders.
	        adapter.setViewBinder(m_cGoalViewTreeBinder = new GoalViewTreeBinder(getContext()));        	
	        // Routes the adapter's filtering to runQuery.
	        adapter.setFilterQueryProvider(this);

	        setListAdapter(adapter);

	        setupRightLeftSwipeListener();
	        setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
    	}
    	catch (Exception ex)
    	{	Log.e(TAG, "setupCursorAndListView()", ex);
    	}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// ACTIVITY_VIEWRECORD and ACTIVITY_EDITRECORD come back from view or edit, ACTIVITY_ADDRECORD from an insert. Each refresh restores
		// the expanded groups saved in m_lExpandedIds.
		if(requestCode == ACTIVITY_VIEWRECORD || requestCode == ACTIVITY_EDITRECORD)
		{	m_cGoalViewTreeBinder.resetHeaders();
			notifyDataSetChanged();
			expandGroups(m_lExpandedIds);
		}
		else if(requestCode == ACTIVITY_ADDRECORD)
		{	m_cGoalViewTreeBinder.resetHeaders();
			// After an add, the cursor is requeried first so the new goal or sub-goal appears
			// before the groups are expanded again.
			Cursor cursor = getCursor();
			if (cursor != null)
				cursor.requery();

			notifyDataSetChanged();
			expandGroups(m_lExpandedIds);
		}
	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();

		m_iCursorPosition = -1;
	};
	
	@Override
	protected String getContextMenuSelectionName() {
		String strName = "";

		// Goals are found by their position in the group cursor. Sub-goals are found by a fresh
		// query on the context record id, closed after reading.
		if (m_iGroupPos < 0)
		{	// GetName
			Cursor cursor = getCursor();

			if ((m_iContextRecordPosition < 0) || (cursor == null))
				return "";

			if (cursor.moveToPosition(m_iContextRecordPosition))
			{	strName = cursor.getString(FIELD_NAME);

				// When masking is on, a private record's name is replaced by asterisks.
				if (m_bMaskPrivate && cursor.getInt(FIELD_PRIVATE) == 1)
					strName = "*****";
			}
			else
				strName = "";
		}
		else
		{	Cursor cursor = SubGoals.Instance.getRecord(m_lContextRecordID);

			if (cursor != null)
			{	if (cursor.moveToFirst())
				{	strName = cursor.getString(FIELD_SUB_NAME);

					if (m_bMaskPrivate && cursor.getInt(FIELD_SUB_PRIVATE) == 1)
						strName = "*****";
				}
		        cursor.close();
			}
		}
		
		return strName;
	}	

	/**
	 * Reads names for speech from a new cursor built by buildCursor, not from the adapter's
	 * cursor, and closes it afterwards. Starting at 5 with a request for 3 on a 6-row cursor gives
	 * one name, because moveToNext fails after row 5.
	 */
	@Override
	protected ArrayList<String> getTTSForList(int iFirstPos, int iNum) {
		ArrayList<String> arrayTTS = null;

		// Returns null when the database is closed, but an empty list when the query produced no
		// cursor.
		if (App.DB == null)
			return null;

    	arrayTTS = new ArrayList<String>();

    	Cursor cursor = buildCursor();
    	if (cursor == null)
    		return arrayTTS;

    	boolean bData = cursor.moveToPosition(iFirstPos);

    	while (bData && iNum > 0)
    	{	String strName = cursor.getString(FIELD_NAME);

    		arrayTTS.add(getTTSForEntry(getContext(), strName));
    		iNum--;
    		bData = cursor.moveToNext();
    	}

    	cursor.close();
		
    	return arrayTTS;
    }

	@Override
	protected void createTabletModeActivities() {
		// In tablet mode the goal editor is created as an embedded activity instead of being
		// launched.
		m_cEditActivity = new GoalsEditActivityPlanPlus();

		updateTabletModeActivities();
	}

	public static Intent getLaunchIntent(Context context)  {
		Intent intent = new Intent(context, GoalsListActivityPlanPlus.class);

        return intent;
	}

	/**
	 * The parent id travels as "extraParentID". Request ACTIVITY_ADDRECORD makes the list requery on return.
	 */
	private void onCreateNewSubGoal(long lParentID) {
		// Starts the sub-goal editor in insert mode with the parent goal id attached as an extra.
		Log.d(TAG, "onCreateNewSubGoal(" + lParentID + ")");
		Intent intent = new Intent(this, SubGoalsEditActivityPlanPlus.class);

		intent.setAction(Intent.ACTION_INSERT);
		intent.putExtra("extraParentID", lParentID);
		startActivityForResult(intent, ACTIVITY_ADDRECORD);
	}

	/**
	 * Sets up the inline add row. Each child view's tag is the row container, so the listeners can
	 * reach sibling views without fields. The row shows either the prompt label or the name field,
	 * and the listeners below switch between them.
	 */
	protected void initializeAddGoal(View vwAdd) {
		if (vwAdd == null)
			return;
		
		vwAdd.findViewById(R.id.textViewName).setTag(vwAdd);
		vwAdd.findViewById(R.id.textViewSave).setTag(vwAdd);
		vwAdd.findViewById(R.id.editTextName).setTag(vwAdd);
		
		String strText;
		strText = getString(R.string.create_goal);
		((TextView)vwAdd.findViewById(R.id.textViewName)).setText(strText);
		
		strText = ((TextView)vwAdd.findViewById(R.id.textViewSave)).getText().toString();
		// The save label from the layout is shown in upper case.
		strText = strText.toUpperCase();
		((TextView)vwAdd.findViewById(R.id.textViewSave)).setText(strText);
		
		vwAdd.findViewById(R.id.textViewName).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final View viewAdd = (View)view.getTag();
				
				viewAdd.findViewById(R.id.textViewName).setVisibility(View.GONE);
				viewAdd.findViewById(R.id.editTextName).setVisibility(View.VISIBLE);
				
				// Focus and the keyboard are requested in a posted Runnable, after the field has
				// just been made visible.
				m_handler.post(new Runnable() {
					@Override
					public void run() {
						viewAdd.findViewById(R.id.editTextName).requestFocus();
						showKeyboard(viewAdd.findViewById(R.id.editTextName));
					}
				});
			}
		});
		
		// Saves the typed name and then puts the row back into its prompt state with the field
		// cleared.
		vwAdd.findViewById(R.id.textViewSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				View viewAdd = (View)view.getTag();

				String strName = ((EditText)viewAdd.findViewById(R.id.editTextName)).getText().toString();
				onAddGoal(strName);
				
				viewAdd.findViewById(R.id.textViewName).setVisibility(View.VISIBLE);
				viewAdd.findViewById(R.id.editTextName).setVisibility(View.GONE);
				viewAdd.findViewById(R.id.editTextName).clearFocus();
				((EditText)viewAdd.findViewById(R.id.editTextName)).setText("");
			}
		});
		
		// Losing focus without saving throws away the typed text and shows the prompt label again.
		vwAdd.findViewById(R.id.editTextName).setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean bHasFocus) {
				View viewAdd = (View)view.getTag();

				if (!bHasFocus)
				{	((EditText)viewAdd.findViewById(R.id.editTextName)).setText("");
					viewAdd.findViewById(R.id.textViewName).setVisibility(View.VISIBLE);
					viewAdd.findViewById(R.id.editTextName).setVisibility(View.GONE);
					viewAdd.findViewById(R.id.editTextName).clearFocus();
				}
			}
		});
	}
	
	private void onAddGoal(String strName) {
		// Blank or whitespace-only names are ignored; other names are stored trimmed.
		if (strName == null || strName.trim().length() == 0)
			return;
		
		strName = strName.trim();
		Log.d(TAG, "onAddGoal() " + strName);

		// The new goal gets the highest sort order plus one, so with a highest of 4 it gets 5 and
		// is listed last under the "sortOrder ASC" ordering.
		int iSortOrder = (Goals.Instance.getHighestSortOrder() + 1);
		
		ContentValues values = new ContentValues();
		values.put("name", strName);
		values.put("sortOrder", iSortOrder);
		values.put("modifiedHH", System.currentTimeMillis());
		
		Goals.Instance.addRecord(values);
		
		refreshList();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle bundle){
		super.onSaveInstanceState(bundle);
		// Expanded group ids go both into the field, for onResume and onActivityResult, and into
		// the bundle, for onRestoreInstanceState.
		m_lExpandedIds = getExpandedGroupIds();
		bundle.putLongArray("expandedGroupIds", m_lExpandedIds);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState){
		super.onRestoreInstanceState(inState);
		expandGroups(inState.getLongArray("expandedGroupIds"));
	}

	@Override
	protected void adjustContextMenu(ContextMenu menu, android.view.ContextMenu.ContextMenuInfo menuInfo) {
		super.adjustContextMenu(menu, menuInfo);
		
		// Hides the copy-note and edit-note items for this list.
		if (menu != null)
		{	MenuItem menuItem = menu.findItem(R.id.item_menu_copynote);
			if (menuItem != null)
				menuItem.setVisible(false);
	
			// Don't allow editing
			menuItem = menu.findItem(R.id.item_menu_edit_note);
			if (menuItem != null)
				menuItem.setVisible(false);
		}
	}
	
	public static final String getTTSForEntry(Context context, String strName) {
		// A null name becomes an empty string; any other name is returned unchanged.
		if (strName == null)
			strName = "";
		
		return strName;
	}
	
	@Override
	protected int getEditLayoutId() {
		return R.layout.goal_edit;
	}

	@Override
	protected int getMenuId() {
		return R.menu.mainmenu;
	}

	@Override
	protected int getRecordType() {
		return 1012;
	}

	@Override
	protected int getViewLayoutId() {
		return R.layout.goal_edit;
	}

	@Override
	protected int getVoiceCommandAppID() {
		return 5;
	}
}
