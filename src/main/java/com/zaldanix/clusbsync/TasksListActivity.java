/*
 * Runs the task list screen. buildCursor turns the stored preferences for sort, direction,
 * grouping, category filter and show options into an ordered query on App.DB. TaskCursorAdapter
 * and TasksViewBinder then draw each row, its group headers and its tap zones. The onSort methods
 * only write sort preferences and rebuild through refreshList(true), so those preferences are the
 * state shared by the spinner, the menus and the query. Every write that can reorder rows clears
 * the binder's cached header positions before requerying. Static helpers roll past-due tasks
 * forward, fill missing map coordinates for task locations and collect nearby tasks for a map.
 */
package com.zaldanix.clusbsync;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldanix.clusbsync.BaseActivity.SelectionDlgCallback;
import com.zaldanix.clusbsync.CL_Tables.Tasks;
import com.zaldanix.clusbsync.GenericOptionList.GenericOption;
import com.zaldanix.clusbsync.PlacesAutocomplete.PlacesEntry;
import com.zaldanix.clusbsync.Utility.SpinnerItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * Implements FilterQueryProvider so that the adapter's text filter comes back through runQuery and
 * is folded into the same query that buildCursor builds.
 */
public class TasksListActivity extends BaseListActivity implements FilterQueryProvider {
	private static final String TAG = "TasksListActivity";
	/**
	 * Static, so it is shared by all instances. It is reset to -1 when the activity is created or
	 * destroyed, and onView sets it to the tapped row just before the view screen opens.
	 */
	public static int m_iCursorPosition = -1;

	/**
	 * Copied from App.DB.m_cLastQueryInfo right after each list query in buildCursor; it stays
	 * null until the first query runs.
	 */
	public static ClSqlDatabase.QueryInfo m_cLastQueryInfo = null;

	/**
	 * Text typed into the list filter, stored by runQuery. buildCursor passes it to getTasks on
	 * every later rebuild as well, and when it is non-empty with masking on, private tasks are
	 * left out.
	 */
	private String mUserFilterStr = null;
	private String mSortStr = null;
	/**
	 * These three hold copies of the taskShowCompleted, taskSearchFields and taskShowOptions
	 * preferences, reloaded at the start of every buildCursor call.
	 */
	private long mShowCompleted = 0;
	private long mSearchFields = 0;
	private long mShowOptions = 0; 
	/**
	 * Loaded in onResume. When true, the category strip and the completion tap area both open the
	 * combined menu of onCategoryCompletionViewClick instead of their own actions.
	 */
	private boolean m_bCombineTapZoneCategoryCompletion = true;

	/**
	 * Option ids for the multi-select menu. They start at 100 so they stay apart from ids 1, 2 and
	 * 3, which getMultiSelectMenuOptions gives to delete, add category and set category.
	 */
	protected final int MULTISELECT_COMPLETE = 100;
	protected final int MULTISELECT_UNCOMPLETE = 101;
	protected final int MULTISELECT_SET_DUEDATE = 102;
	protected final int MULTISELECT_SET_PRIORITY = 103;

	/**
	 * Created in setupCursorAndListView, so it is null before the list is built; most callers
	 * check for null before resetting its headers.
	 */
	private TasksViewBinder m_cTasksViewBinder = null;
	/**
	 * Both flags are set by buildCursor from the primary sort. An alarmDateTime sort makes the
	 * due-date cell show the alarm in local time, and a percentComplete sort makes the status cell
	 * show the percentage.
	 */
	protected boolean bShowAlarmInsteadOfDueDate = false;
	protected boolean bShowPercentInsteadOfStatus = false;

	@Override
	protected int getEditLayoutId() {
		// The edit panel layout follows the new-interface setting of App.
		return App.useNewInterface(getContext()) ? R.layout.task_edit_newinterface : R.layout.task;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// Cleared here as well as in onDestroy, so a stale position from an earlier instance
			// is never used.
			m_iCursorPosition = -1;
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// When App.initialize fails, the list is never built. With an encrypted database the
			// view is shown so the password prompt has a screen behind it; otherwise the activity
			// closes and a toast reports that storage is not available.
			if (App.initialize(this) == false) {
				if (ClSqlDatabase.useEncryption(getContext())) {
					// The DB is encrypted, so prompt for the password.
					initializeView();

					verifyEncryptionPassword();	
				} else {
					// failed to initialize application, bail out
					finish();
					Log.d(TAG, "DejaLink.initialize() failed, sdcard likely not available");	
					DejaLink.toastMessage(getContext(), getContext().getString(R.string.sync_error_sdcard_not_available));
				}

				return;
			}

			// Rollover runs before the first query, so the list already shows the moved due dates.
			autoRolloverTasks(getContext());

			// The tablet panels must exist before initializeView, which may show a record in them.
			if (isTabletMode())
				createTabletModeActivities();

			int viewID = R.menu.task_list_item_context;
			m_iContextMenuID = viewID;
			
			// Group-by is restored before initializeView because updateSortBy and buildCursor both
			// read m_lGroupBy.
			m_lGroupBy = App.getPrefLong("groupByTasks", 0);
			
			initializeView();
		} catch(Exception ex) {
			// Any failure is only logged; the activity stays open with whatever part of the view
			// was built.
			Log.e(TAG,  "onCreate()", ex);
		}
	}

	@Override
	protected void initializeView() {
		super.initializeView();

		// The layout is replaced on each call, so every view lookup and listener below is redone;
		// onChangeDisplaySizeRefresh relies on this.
		setContentView(R.layout.base_list);

		TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, TitleBarHelper.APPLICATION_TASKS);
		
		// The right pane holds the tablet record panel and is hidden on phones.
		View cView = findViewById(R.id.LinearLayoutRight);
		if (isTabletMode() == false)
			cView.setVisibility(View.GONE);
		
		getListView().setFastScrollEnabled(true);
		getListView().setItemsCanFocus(false);
		
		m_spSortBy = (Spinner)findViewById(R.id.SpinnerSortBy);
		m_spScheme = (Spinner)findViewById(R.id.SpinnerScheme);
		m_spGroupBy = (Spinner)findViewById(R.id.SpinnerGroupBy);
		
		initContextMenu();

		// updateSortBy fills the spinner and selects the stored sort before the listener is
		// attached.
		updateSortBy();

		m_spSortBy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				Utility.SpinnerItem item = (Utility.SpinnerItem)m_spSortBy.getSelectedItem();
				String sId = item.m_sId;
				// An item whose id equals the stored primary sort does nothing, so the initial
				// selection made by updateSortBy does not start a rebuild. Every other id writes
				// new sort preferences and rebuilds. Both priority ids go to onSortPriority, which
				// picks the field by priority style.
				if (sId.equals(App.getPrefStr("taskPrimarySort", "startTimestamp"))) {
					
				} else if (sId.equals("subject")) {
					onSortSubject();
				} else if (sId.equals("priority")) {
					onSortPriority();
				} else if (sId.equals("priorityString")) {
					onSortPriority();
				} else if (sId.equals("startTimestamp")) {
					onSortDueDate();	
				} else if (sId.equals("clxcategory")) {
					onSortCategory();
				} else if (sId.equals("status")) {
					onSortStatus();
				} else if (sId.equals("alarmDateTime")) {
					onSortAlarmDate();
				} else if (sId.equals("percentComplete")) {
					onSortPercentComplete();
				} else if (sId.equals("startDate2")) {
					onSortStartDate();
				} else if (sId.equals("project")) {
					onSortProject();
				} else if (sId.equals("modifiedHH")) {
					onSortModified();
				}
			}

	        @Override
			public void onNothingSelected(AdapterView<?> parentView) {
	        }
	    });
				
		// Finds the spinner index of the stored show option and falls back to index 0 when no id
		// matches. Example: the default id 0 is the seventh item built by getShowOptions, so index
		// 6 is selected.
		long lShowOptions = App.getPrefLong("taskShowOptions", 0);
		SpinnerItem[] cShowOptions = getShowOptions();
		int iShowOptionsLen = cShowOptions.length; 
		m_iSelectedShowOptionsIndex = 0;
		for (int i = 0; i < iShowOptionsLen; i++)
			if (cShowOptions[i].m_lId == lShowOptions) {
				m_iSelectedShowOptionsIndex = i;
				break;
			}
		
		// The same matching for sort direction: "ASC" gives index 0, "DESC" gives index 1, and any
		// other stored text falls back to 0.
		Utility.SpinnerItem[] cSortOrder = getSortOrderOptions();
		int iSortOrderOptionsLen = cSortOrder.length; 
		m_iSelectedSortOrderOptionsIndex = 0;
		String sPrimarySort = App.getPrefStr("taskPrimarySortDirection", "ASC");
		for (int i = 0; i < iSortOrderOptionsLen; i++)
			if (cSortOrder[i].m_sId.equals(sPrimarySort)) {
				m_iSelectedSortOrderOptionsIndex = i;
				break;
			}
		
		setupListItemContextMenu();
		
		// Category information is loaded before the filter button is drawn from the current
		// filter.
		initializeCategoryInfoArray();
		
        String sCategoryFilter = getCategoryFilter();
		setupCategoryFilterButton(R.id.LinearLayoutCategory, sCategoryFilter);

		// The left pane is registered so that onOptions can open the context menu on it when no
		// alternate option list exists.
		registerForContextMenu(findViewById(R.id.LinearLayoutLeft));

		// The cursor is built last because buildCursor reads the category filter and the group-by
		// value set up above.
		setupCursorAndListView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the static position keeps a later instance from reading this instance's row.
		m_iCursorPosition = -1;
	}
	
	/**
	 * Called by the adapter's filter. The constraint is kept in mUserFilterStr and the full query
	 * is rebuilt with it; the method returns null when the database is not open. The cursor is
	 * handed to startManagingCursor so its life follows the activity.
	 */
	public Cursor runQuery(CharSequence constraint) {
		mUserFilterStr = constraint.toString();

		Cursor cursor = null;
		if (App.DB != null) {
			cursor = buildCursor();
		}
		
		if (cursor != null) {
			startManagingCursor(cursor);
		}
		
		return cursor;
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		if (App.DB == null)
			return;

		// The overdue flag defaults to on (1) when the preference was never set.
		long lShowOverdue = App.getPrefLong("todayShowOverdue", 1);
		m_bShowOverdue = (lShowOverdue == 1);
		
		// Only flags are refreshed here; the list is not requeried. The tap-zone choice reaches
		// each row the next time setViewValue binds it.
		m_bCombineTapZoneCategoryCompletion = (App.getPrefLong("taskCombineTapZoneCategoryCompletion") == 1);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return onMenuItem(item.getItemId());
    }
	 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			// The search key opens the list search and is still passed on to super.
			onShowSearch();
		}
		
		return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * Request ACTIVITY_ADDRECORD needs a requery. After the view screen (ACTIVITY_VIEWRECORD) or the edit screen (ACTIVITY_EDITRECORD),
	 * only the headers and the adapter are refreshed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
    	// Headers are cleared in both branches because TasksViewBinder caches the row that starts
    	// each group, and an added or changed record can move those rows. Other request codes get
    	// only super's handling.
    	switch (requestCode){
    		case ACTIVITY_ADDRECORD:
    			try {
    				if (m_cTasksViewBinder != null)
    					m_cTasksViewBinder.resetHeaders();
    				getCursor().requery();
    				this.notifyDataSetChanged();
    			} catch (Exception ex) {Log.e(TAG, "onActivityResult()", ex);}
    			break;
    		case ACTIVITY_VIEWRECORD:
    		case ACTIVITY_EDITRECORD:
    			try {
    				if (m_cTasksViewBinder != null)
    					m_cTasksViewBinder.resetHeaders();
    				this.notifyDataSetChanged();
    			} catch (Exception ex) {
    				Log.e(TAG, "onActivityResult()", ex);
    			}
    		
    			break;
    	}	
    }
	
	/**
	 * Style 2 returns the stored priority text and style 1 returns the number. Any other style
	 * draws arrows: priority 2 gives no symbol, and every value other than 1 or 2 falls through
	 * the default label into the down arrow. Example: style 0 with priority 4 gives the down
	 * arrow.
	 */
	public static String getPrioritySymbol(int priority, String sPriorityString) {
		long lPriorityStyle = Tasks.getPriorityStyle();
		if (lPriorityStyle == 2)
			return sPriorityString;
		
		if (lPriorityStyle == 1) {
			return Integer.toString(priority);
		}
		
		switch (priority) {
		default:
		case 3:
			// down arrow
			return "\u21E9";
		case 2:
			return "";
		case 1:
			// up arrow
			return "\u21E7";
		}
	}
	
	/**
	 * Always reports the item as consumed, whether or not onMenuItem handled it.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
		onMenuItem(item.getItemId());
		return true;
	}
	
	/**
	 * Toggles the completion of the task at the given list position.
	 */
	private void onComplete(long id, int iPosition, int groupPos) {
		// The cursor returned for groupPos and iPosition is read at iPosition, where column 5
		// equal to 1 means completed. An unreachable position counts as not completed, so the call
		// then completes the task.
		boolean bCompleted = false;
		Cursor cursor = getCursor(true, groupPos, iPosition);
		if (cursor.moveToPosition(iPosition)) {
			if (cursor.getInt(5) == 1)
				bCompleted = true;
		}

		// The flag is inverted, so this overload always toggles.
		App.completeTask(getContext(), id, !bCompleted);

		// After the write, the header cache is cleared and the main cursor requeried. The base
		// class is then told that a record of type 3, the value getRecordType returns, changed.
		if (m_cTasksViewBinder != null)
			m_cTasksViewBinder.resetHeaders();
		cursor = getCursor();
		cursor.requery();
		this.notifyDataSetChanged();
		onUserChangedRecord(3, id);
		
		// A toast confirms only a change to completed, not the reverse.
		if (!bCompleted) {
			String sToast = App.getCompletedTaskString(getContext(), id);
			Toast.makeText(getContext(), sToast, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Reads column 5 of the list cursor; returns false when the position is out of range.
	 */
	private boolean isCompleted(int iPosition) {
		Cursor cursor = getCursor();
		
		if (cursor.moveToPosition(iPosition)) {
			if (cursor.getInt(5) == 1)
				return true;
		}
		
		return false;
	}

	/**
	 * Sets the completion of the task at the given list position.
	 */
	private void onComplete(int iPosition, boolean bComplete) {
		long lRecordID = 0;
		boolean bBeenCompleted = false;
		
		Cursor cursor = getCursor();
		if (cursor.moveToPosition(iPosition)) {
			lRecordID = cursor.getLong(0);
			if (cursor.getInt(5) == 1)
				bBeenCompleted = true;
		}

		// Returns without writing when the row already has the requested state, so a repeated
		// checkbox click makes no second write.
		if (bBeenCompleted == bComplete)
			return;
		
		App.completeTask(getContext(), lRecordID, bComplete);

		if (m_cTasksViewBinder != null)
			m_cTasksViewBinder.resetHeaders();
		cursor = getCursor();
		cursor.requery();
		this.notifyDataSetChanged();
		onUserChangedRecord(3, lRecordID);
		
		if (bComplete) {
			String sToast = App.getCompletedTaskString(getContext(), lRecordID);
			Toast.makeText(getContext(), sToast, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Sets the completion of the task with the given id.
	 */
	protected void onComplete(long id, boolean bComplete) {
		// Unlike the two position-based overloads, this one reads the flag from the database by
		// id. It therefore also works for records that have no known list position, as in
		// multi-select.
		if (App.DB == null)
			return;
		
		boolean bCompleted = false;
		Cursor cursor = App.DB.getTask(id);
		// A missing record counts as not completed, and the cursor is closed before any write.
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				if (cursor.getInt(5) == 1)
					bCompleted = true;
			}
			
			cursor.close();
		}
		
		if (bCompleted == bComplete)
			return;
		
		App.completeTask(getContext(), id, bComplete);
		
		if (m_cTasksViewBinder != null)
			m_cTasksViewBinder.resetHeaders();
		cursor = getCursor();
		cursor.requery();
		this.notifyDataSetChanged();
		onUserChangedRecord(3, id);

		if (bComplete) {
			String sToast = App.getCompletedTaskString(getContext(), id);
			Toast.makeText(getContext(), sToast, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	protected void onDelete(long id) {
		super.onDelete(id);

		// The callback runs whatever the dialog result. On OK in tablet mode, the shown record id
		// is cleared so the panel no longer points at the deleted task. In every case multi-select
		// ends and the list refreshes.
		App.deleteTaskConfirm(id, this, new DejaLink.GenericCallback() {
			public void onComplete(int iStatus) {
				if (iStatus == Activity.RESULT_OK) {
					if (isTabletMode())
						m_lViewRecordId = 0;
				}

				if (isMultiSelectMode())
					enableMultiSelectMode(false);

				refreshList();

				if (isTabletMode())
					showTabletViewRecord(m_lViewRecordId);
				
				onUserDeletedRecord(3, id);
			}			
		}, m_iThemeID);
	}

	@Override
	protected void adjustAlternateContextMenu() {
		super.adjustAlternateContextMenu();

		// Fills in the current choice beside three alternate menu items, so the menu shows the
		// active show option, sort direction and completed-task setting.
		for (int i = 0; i < m_arrayAlternateContextItems.size(); i++) {
			GenericOptionList.GenericOption cOpt = m_arrayAlternateContextItems.get(i);
			if (cOpt.m_lID == R.id.item_menu_show) {
				// getSelectedShowOption needs the options array that initializeView already built
				// through getShowOptions.
				SpinnerItem cOption = getSelectedShowOption();
				cOpt.m_sSelection = cOption.m_sName;
			} else if (cOpt.m_lID == R.id.item_menu_sortorder) {
				SpinnerItem cOption = getSelectedSortOrderOption();
				cOpt.m_sSelection = cOption.m_sName;
			} else if (cOpt.m_lID == R.id.item_menu_show_completed) {
				cOpt.m_sSelection = TasksOptionsActivity.getShowCompletedDescription(getContext(), App.getPrefLong(getContext(), "taskShowCompleted"));
			}
		}
	}
	
	@Override
	protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo cMenuInfo) {
		super.adjustContextMenu(menu, cMenuInfo);
		
		// The menu info is cast without a type check. A null info, or a position the cursor cannot
		// reach, leads to the else branch.
		AdapterView.AdapterContextMenuInfo cMenuConvertInfo = (AdapterView.AdapterContextMenuInfo) cMenuInfo;
		Cursor cursor = getCursor();
		if (cMenuConvertInfo != null && cursor.moveToPosition(cMenuConvertInfo.position)) {
			// The single complete item acts as a toggle, so its title follows the row's column 5
			// flag.
			if (cursor.getInt(5) == 1) {
				menu.findItem(R.id.item_menu_complete).setTitle(R.string.action_uncomplete);
			} else {
				menu.findItem(R.id.item_menu_complete).setTitle(R.string.action_complete);
			}
		} else {
			// If we do not have a valid cursor or cursor position we can safely show/hide the appropriate options
			// and not run the risk of trying to detect some data field.
			menu.findItem(R.id.item_menu_complete).setVisible(false);
			menu.findItem(R.id.item_menu_edit).setVisible(false);
			menu.findItem(R.id.item_menu_delete).setVisible(false);
		}	
		
		boolean bShowOverdueValue = m_bShowOverdue;
		menu.findItem(R.id.item_menu_show_overdue).setChecked(bShowOverdueValue);
		
		// Record-specific actions appear only while a tablet panel is showing a record. rollover2
		// is hidden otherwise and left as the menu defines it when a record is shown.
		boolean bTabletModeRowSelected = (isTabletMode() && isTabletModeOnViewRecord());

		menu.findItem(R.id.item_menu_tts_record).setVisible(bTabletModeRowSelected);
		menu.findItem(R.id.item_menu_send_task).setVisible(bTabletModeRowSelected);
		menu.findItem(R.id.item_menu_createshortcut).setVisible(bTabletModeRowSelected);
		if (bTabletModeRowSelected == false)
			menu.findItem(R.id.item_menu_rollover2).setVisible(false);
		
		// if tablet mode we allow the view activity to adjust the context menu.	
		if (isTabletMode() && isTabletModeOnViewRecord()) {
			getViewActivity().adjustContextMenu(menu, cMenuInfo);
		}
	}
	
	protected boolean onMenuItem(int id) {
		// The context record's id, position and group are read before super.onMenuItem runs, and
		// these saved values are what the complete action uses.
		long lRecordID = m_lContextRecordID;
		int iRecordPosition = m_iContextRecordPosition;
		int groupPos = m_iGroupPos;
		
		// Returns true for every id in the switch and super's result for any other id.
		boolean bHandled = super.onMenuItem(id);
		
		switch(id) {
			case R.id.item_menu_rollover:
				onRollover();
				break;
			case R.id.item_menu_complete:
				onComplete(lRecordID, iRecordPosition, groupPos);
				break;
			case R.id.item_menu_show:
				showShowOptions();
				break;
			case R.id.item_menu_sortorder:
				showSortOrderOptions();
				break;
			case R.id.item_menu_show_completed:
				onShowCompleted();
				break;
			case R.id.item_menu_show_overdue:
				onShowOverdue();
				break;	
			case R.id.item_menu_uncomplete_by_category:
				uncompleteTasksInCategory();
				break;
			case R.id.item_menu_map_nearby:
				onMapNearby();
				break;
			default:
				return bHandled;
		}		
	
		return true;
	}
	
	/**
	 * Returns true whether or not super handled the call. On phones the view screen opens with
	 * request ACTIVITY_VIEWRECORD, and the position is kept in m_iCursorPosition.
	 */
	@Override
	protected boolean onView(int position, long id) {
		boolean bHandled = super.onView(position, id);
		if (bHandled) {
			if (isTabletMode()) {
				showTabletViewRecord(id);
			} else {
				// On phones the task is addressed by a content URI built from its id and opened
				// with ACTION_VIEW.
				Uri uri = ContentUris.withAppendedId(Tasks.CONTENT_URI, id);
				m_iCursorPosition = position;

				Intent cIntent = new Intent(this.getContext(), TaskViewActivity.class);
				cIntent.setData(uri);
				cIntent.setAction(Intent.ACTION_VIEW);
			
				startActivityForResult(cIntent, ACTIVITY_VIEWRECORD);
			}
		}
		
		return true;
	}
	
	/**
	 * In tablet mode an id of 0 keeps the record already shown, and nothing opens when no record
	 * is shown. On phones the edit screen opens with request ACTIVITY_EDITRECORD.
	 */
	@Override
	protected boolean onEdit(int iCursorPosition, long id, Bundle cExtras) {
		boolean bHandled = super.onEdit(iCursorPosition, id, cExtras);
		if (bHandled) {
			if (isTabletMode()) {
				if (id != 0)
					m_lViewRecordId = id;
				
				if (m_lViewRecordId != 0)
					showTabletEditRecord(m_lViewRecordId, cExtras);
			} else {
				Uri uri = ContentUris.withAppendedId(Tasks.CONTENT_URI, id);
				
				Intent cIntent = new Intent(getContext(), TaskActivity.class);
				cIntent.setData(uri);
				cIntent.setAction(Intent.ACTION_EDIT);      
	
				// Extras from the caller are passed on unchanged.
				if (cExtras != null)
					cIntent.putExtras(cExtras);

				startActivityForResult(cIntent, ACTIVITY_EDITRECORD);
			}
		}
		
		return bHandled;
	}
	
	@Override
    protected void onChangeDisplaySize(int iDisplaySizeID) {
		// The old size is read before super because super stores the new one in m_iDisplaySizeID;
		// an unchanged size ends the call.
		int iOldDisplaySizeID = m_iDisplaySizeID;
		super.onChangeDisplaySize(iDisplaySizeID);
		
		if (iOldDisplaySizeID == iDisplaySizeID)
			return;
		
		if (App.useNewInterface(getContext())) {
			onChangeDisplaySizeRefresh();
			return;
		}
		
		// Show a dialog to give the user a chance to apply the display size they have selected
		// to similarily named activities.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.change_display_size_question);
		// Both answers refresh this list; only Yes also saves the size for TaskViewActivity and
		// TaskActivity.
		builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	onChangeDisplaySizeRefresh();

		    	DejaLink.saveDisplaySize(TaskViewActivity.class, m_iDisplaySizeID, 0);
		    	DejaLink.saveDisplaySize(TaskActivity.class, m_iDisplaySizeID, 0);
		    }
		});
		builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	onChangeDisplaySizeRefresh();
		    }
		});
		builder.show();
	}
	
	protected void onChangeDisplaySizeRefresh() {
    	// The binder gets the new style before initializeView rebuilds the layout, the adapter and
    	// the cursor.
    	m_cTasksViewBinder.setStyle(getStyle());
		initializeView();
		notifyDataSetChanged();
	}

	@Override
	protected void onOptions() {
		super.onOptions();

		// When alternate menu items exist, the full options screen opens; otherwise the options
		// are shown as the context menu of the left pane.
		if (m_arrayAlternateContextItems != null) {
			Intent intent = new Intent(getContext(), TasksOptionsActivity.class);
			startActivity(intent);
		} else {
			View view = findViewById(R.id.LinearLayoutLeft);
			openContextMenu(view);
		}
	}

	@Override
	protected void onAdd() {
		super.onAdd();
		
		// Tablet mode opens the edit panel with id 0 and the stored tablet extras.
		if (isTabletMode())
			showTabletEditRecord(0, m_tabletExtras);
		else {
			String sCategoryFilter = getFirstCategoryFilter();
			Intent intent = new Intent(this, TaskActivity.class);
			intent.setAction(Intent.ACTION_INSERT);
			
			// The filter is offered as the new task's category only when it names one category,
			// not "*" (all) or "-". Example: filter "Work" with no default task category gives
			// extraCategory "Work"; with a default of "Home", no extra is added.
			if (sCategoryFilter != null && sCategoryFilter.equalsIgnoreCase("*") == false && sCategoryFilter.equalsIgnoreCase("-") == false ) {
				// if the user has a default category specified we don't set it as
				// the category extra so that category gets precedence.
				String sDefaultCategoryTask = App.getPrefStr("defaultCategoryTask", "");
				if (sDefaultCategoryTask == null || sDefaultCategoryTask.length() == 0)
					intent.putExtra("extraCategory", sCategoryFilter);
			}

			startActivityForResult(intent, ACTIVITY_EDITRECORD);
		}
	}
	
	@Override
	protected void onChangeCategoryFilter(String sCategory) {
		super.onChangeCategoryFilter(sCategory);

		// This property is kept separate so we can have Appointment and Task categories be separate.
		App.setPrefStr("taskCategory", sCategory);
		
		// A full rebuild is needed because the category filter is part of the query.
		refreshList(true);
	}

	protected Cursor buildCursor() {
		return buildCursor(null);
	}
	
	/**
	 * Builds the list query from preferences read fresh on each call, so any setting change takes
	 * effect on the next rebuild. The ORDER BY text mSortStr is assembled from primary, secondary
	 * and tertiary fields. It is then prefixed with the group-by column, which keeps each group's
	 * rows together as TasksViewBinder's header scan requires.
	 */
	protected Cursor buildCursor(String sSearchSubstitute) {
		mShowCompleted = App.getPrefLong("taskShowCompleted");
		mSearchFields = App.getPrefLong("taskSearchFields", 1);
		mShowOptions = App.getPrefLong("taskShowOptions", 0);
		// The taskNoDueDateAsToday preference is passed through to getTasks as its last argument.
		boolean bNoDueDateAsToday = App.getPrefLong("taskNoDueDateAsToday", 0) == 1;
		
		String sPrimarySort = App.getPrefStr("taskPrimarySort", "startTimestamp");
		String sSecondarySort = App.getPrefStr("taskSecondarySort", "autoid");
		// Only a due-date primary sort gets a tertiary field, set just below.
		String sTertiarySort = null;
		String sPrimarySortDirection = "ASC";
		String sPrimarySortDirectionPref = App.getPrefStr("taskPrimarySortDirection", "ASC");
		String sSecondarySortDirection = App.getPrefStr("taskSecondarySortDirection", "ASC");
		
		// Override the DB sort direction for particular fields so that they work as expected.
		if (sSecondarySort.equalsIgnoreCase("priority"))
			sSecondarySortDirection = "ASC";
		
		// if the user is sorting by due date, we also include a tertiary field to sort subject in
		// case there are multiple entries by the same due date. 
		if (sPrimarySort.equalsIgnoreCase("startTimestamp"))
			sTertiarySort = "subject";
		
		// If no secondary sort has been chosen yet, apply the default sort set for the primary field.
		if (sSecondarySort != null && sSecondarySort.equalsIgnoreCase("autoid") && sPrimarySort != null) {
			// Each onSort call is made with bAutoRefresh false, so it only writes preferences and
			// cannot start a rebuild from inside this method.
			if (sPrimarySort.equalsIgnoreCase("subject")) {
				onSortSubject(false);
			} else if (sPrimarySort.equalsIgnoreCase("priority")) {
				onSortPriority(false);
			} else if (sPrimarySort.equalsIgnoreCase("priorityString")) {
				onSortPriority(false);
			} else if (sPrimarySort.equalsIgnoreCase("startTimestamp")) {
				onSortDueDate(false);	
			} else if (sPrimarySort.equalsIgnoreCase("clxcategory")) {
				onSortCategory(false);
			} else if (sPrimarySort.equalsIgnoreCase("status")) {
				onSortStatus(false);
			} else if (sPrimarySort.equalsIgnoreCase("alarmDateTime")) {
				onSortDueDate(false);
			} else if (sPrimarySort.equalsIgnoreCase("startDate2")) {
				onSortStartDate(false);
			}
			
			// Refresh the field names, they might have changed from the sort modification
			sPrimarySort = App.getPrefStr("taskPrimarySort", "startTimestamp");
			sSecondarySort = App.getPrefStr("taskSecondarySort", "autoid");
		}
		
		// Priority and modified sort in the opposite order of the stored direction.
		if (sPrimarySort != null && (sPrimarySort.equalsIgnoreCase("priority") || sPrimarySort.equalsIgnoreCase("modifiedHH"))) {
			// Example: a primary priority sort with stored ASC gives DESC here, so larger priority
			// numbers come first.
			if (sPrimarySortDirectionPref != null && sPrimarySortDirectionPref.equalsIgnoreCase("ASC"))
				sPrimarySortDirection = "DESC";
			else
				sPrimarySortDirection = "ASC";
		} else
			sPrimarySortDirection = sPrimarySortDirectionPref;
			
		// mSortStr is rebuilt from empty on each call; the length checks before each part add
		// commas only between parts.
		mSortStr = "";
		
		if (sPrimarySort != null && sPrimarySort.length() > 0) {
			bShowAlarmInsteadOfDueDate = false;	
			bShowPercentInsteadOfStatus= false;

			if (mSortStr.length() > 0) {mSortStr += ", ";}
			
			// Zero dates sort last: nullif turns 0 into NULL, ifnull turns that into the largest
			// long, and max keeps it. Example: a task with startTimestamp 0 sorts as
			// 9223372036854775807, after every dated task in ascending order.
			if (sPrimarySort.equals("startTimestamp"))
				mSortStr += "max(startTimestamp,ifnull(nullif(startTimestamp,0),9223372036854775807))";
			else if (sPrimarySort.equals("alarmDateTime")) {
				mSortStr += "max(alarmDateTime,ifnull(nullif(alarmDateTime,0),9223372036854775807))";
				// The alarm flag is reset above and set here, so the binder shows the alarm only
				// while alarm date is the primary sort.
				bShowAlarmInsteadOfDueDate = true;
			} else if (sPrimarySort.equalsIgnoreCase("priorityString"))
				mSortStr += ClSqlDatabase.getTaskPriorityStringSortField();
			else {
				mSortStr += sPrimarySort;
				// Subject and category text compare with the LOCALIZED collation, so ordering
				// follows the device locale.
				if (sPrimarySort.equals("subject") || sPrimarySort.equals("clxcategory"))
					mSortStr += " COLLATE LOCALIZED";
			}
			
				
			if (sPrimarySort.equals("percentComplete"))
				bShowPercentInsteadOfStatus = true;
			
			// The direction applies to the whole expression built above.
			mSortStr += " " + sPrimarySortDirection;
		}

		// The secondary sort is left out when grouping by due date (6) and the secondary field is
		// startTimestamp, because the group prefix already orders by that expression.
		if (sSecondarySort != null && sSecondarySort.length() > 0 && (m_lGroupBy != 6 || sSecondarySort.equals("startTimestamp") == false)) {
			if (mSortStr.length() > 0) {mSortStr += ", ";}
			
			if (sSecondarySort.equals("startTimestamp"))
				mSortStr += "max(startTimestamp,ifnull(nullif(startTimestamp,0),9223372036854775807))";
			else if (sSecondarySort.equals("alarmDateTime"))
				mSortStr += "max(alarmDateTime,ifnull(nullif(alarmDateTime,0),9223372036854775807))";
			else {
				mSortStr += sSecondarySort;
				if (sSecondarySort.equals("subject"))
					mSortStr += " COLLATE LOCALIZED";
			}
			
			mSortStr += " " + sSecondarySortDirection;
		}

		// Example of the finished text for the default due-date sort, before any group prefix:
		// "max(startTimestamp,...) ASC, priority ASC, subject COLLATE LOCALIZED ASC".
		if (sTertiarySort != null && sTertiarySort.length() > 0) { 
			if (mSortStr.length() > 0) {mSortStr += ", ";}

			if (sTertiarySort.equals("startTimestamp"))
				mSortStr += "max(startTimestamp,ifnull(nullif(startTimestamp,0),9223372036854775807))";
			else if (sTertiarySort.equals("alarmDateTime"))
				mSortStr += "max(alarmDateTime,ifnull(nullif(alarmDateTime,0),9223372036854775807))";
			else {
				mSortStr += sTertiarySort;
				if (sTertiarySort.equals("subject"))
					mSortStr += " COLLATE LOCALIZED";
			}
							
			mSortStr += " ASC"; // we always sort tertiary in asc
		}

		// Group-by prepends its column so the rows of one group come together; the case values
		// match the ids from getGroupByItems. The two flags, together with m_lGroupBy == 7, are
		// passed on to getTasks.
		boolean bGroupByCategory = false;
		boolean bGroupByContact = false;
		if (m_lGroupBy != 0) {
			long lPriorityStyle = Tasks.getPriorityStyle();
			switch ((int)m_lGroupBy) {
				case 1:
					mSortStr = "location COLLATE LOCALIZED, " + mSortStr;
					break;
				// Category grouping with all categories shown also orders by specialCode DESC
				// first and sets bGroupByCategory. With a single-category filter, only the
				// category column is prefixed.
				case 2: {
					String sCategoryFilter = getCategoryFilter();
					if (sCategoryFilter == null || sCategoryFilter.equalsIgnoreCase("*")) {
						mSortStr = "specialCode DESC, clxcategory COLLATE LOCALIZED, " + mSortStr;
						bGroupByCategory = true;
					} else {
						mSortStr = "clxcategory COLLATE LOCALIZED, " + mSortStr;
					}
					break;
				}
				case 3:
					// Priority grouping uses the priority-text sort expression when priority style
					// is 2, matching the column that updateGroupByColumn picks.
					if (lPriorityStyle == 2)
						mSortStr = ClSqlDatabase.getTaskPriorityStringSortField() + ", " + mSortStr;
					else
						mSortStr = "priority COLLATE LOCALIZED, " + mSortStr;
					break;
				case 4:
					mSortStr = "status COLLATE LOCALIZED, " + mSortStr;
					break;
				case 5:
					// Contact grouping replaces the whole sort with the contact name instead of
					// prefixing it.
					mSortStr = "contacts.fullName COLLATE LOCALIZED";
					bGroupByContact = true;
					break;
				case 6:
					// No direction is given, so SQLite sorts this prefix ascending, with undated
					// tasks last.
					mSortStr = "max(startTimestamp,ifnull(nullif(startTimestamp,0),9223372036854775807)), " + mSortStr;
					break;
				case 7:
					mSortStr = "gtdstatus ASC, " + mSortStr;
					break;
				case 8:
					mSortStr = "project COLLATE LOCALIZED, " + mSortStr;
					break;
			}
		}

		String sCategoryFilter = getCategoryFilter();
		// A null filter means all categories.
		if (sCategoryFilter == null)
			sCategoryFilter = "*";
		
		// Private tasks are requested unless they are hidden. With masking on and search text
		// present, they are left out entirely rather than listed masked.
		boolean bWantPrivate = (m_bHidePrivate == false);
		if (m_bMaskPrivate && mUserFilterStr != null && mUserFilterStr.length() > 0)
			bWantPrivate = false;

		boolean bShowOverdue = App.getPrefLong("todayShowOverdue", 1) == 1;
		
		Log.d(TAG, "getTasks(" + mUserFilterStr + ", " + sCategoryFilter + ", " + mSortStr + ", " + mShowCompleted + ", " + mSearchFields + ", " + mShowOptions + ", " + bWantPrivate + ", " + bGroupByCategory + ", " + bGroupByContact + ", " + (m_lGroupBy == 7) + ", " + bShowOverdue + ")");
		Cursor cursor = null;
		if (App.DB != null) {
			// The query info is copied right after the query, so it describes this cursor.
			cursor = App.DB.getTasks(mUserFilterStr, sCategoryFilter, mSortStr, mShowCompleted, mSearchFields, mShowOptions, bWantPrivate, null, null, bGroupByCategory, bGroupByContact, (m_lGroupBy == 7), bShowOverdue, bNoDueDateAsToday);
			m_cLastQueryInfo = App.DB.m_cLastQueryInfo;
		}
		
		// New rows may start groups at different positions, so the cached header rows are cleared.
		if (m_cTasksViewBinder != null)
			m_cTasksViewBinder.resetHeaders();
		
		// In tablet mode with no record chosen yet, the first non-private task becomes the record
		// shown in the panel.
		if (isTabletMode() && m_lViewRecordId <= 0)
			m_lViewRecordId = getFirstNonPrivateRecordId(cursor);
		
		return cursor;
	}
	
	protected void onShowCompleted() {
		// Opens a one-choice list of show-completed settings with the stored one preselected, or
		// position -1 when none matches. A choice is stored in taskShowCompleted and the list is
		// rebuilt.
		ArrayList<GenericOption> arrayShowCompletedOptions = TasksOptionsActivity.getShowCompletedOptions(getContext());
		long lSelectedID = App.getPrefLong("taskShowCompleted");
		int iPosition = -1;
		int iSize = arrayShowCompletedOptions.size();
		for (int i = 0; i < iSize; i++) {
			GenericOption cOpt = arrayShowCompletedOptions.get(i);
			if (cOpt.m_lID == lSelectedID) {
				iPosition = i;
				break;
			}
		}
		
		showGenericSelection(arrayShowCompletedOptions, iPosition, false, new SelectionDlgCallback() {
			public void onResult(ArrayList<Object> arraySelected, boolean[] checkedItems, int which) {
				if (arraySelected != null && arraySelected.size() > 0) {
					GenericOptionList.GenericOption cOption = (GenericOptionList.GenericOption)arraySelected.get(0);
					if (cOption != null) {
						App.setPrefLong("taskShowCompleted", cOption.m_lID);
						refreshList(true);
					}
				}
			}

			public void onCancel() {				
			}
		});
	}
	
	/**
	 * Without force, the current cursor is requeried with its existing SQL, which keeps its sort
	 * and filter. With force, or with no cursor, the cursor is closed and buildCursor's new one is
	 * swapped into the adapter so changed preferences apply.
	 */
	@Override
	protected void refreshList(boolean bForceRebuild) {
		Cursor cursor = getCursor();
		
		if (bForceRebuild == false && cursor != null) {
			cursor.requery();
		} else {
			if (cursor != null)
				cursor.close();
			
			cursor = buildCursor();
			if (cursor != null) {
				((SimpleCursorAdapter)getListAdapter()).changeCursor(cursor);
				((SimpleCursorAdapter)getListAdapter()).notifyDataSetChanged();
			}
		}
		
		// The tablet panel is refreshed after every refresh, forced or not.
		if (isTabletMode())
			showTabletViewRecord(m_lViewRecordId);
	}
	
	/**
	 * Column 14 equal to 1 marks a private row, the same test the binder uses for masking. An
	 * unset cursor or an unreachable position gives false.
	 */
	protected boolean isPrivate(int iPosition) {
		super.isPrivate(iPosition);
		
		Cursor cursor = getCursor();
		if (cursor == null)
			return false;
		
		if (cursor.moveToPosition(iPosition)) {
			if (cursor.getLong(14) == 1) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Reads the private flag from the database by id and closes the cursor; returns false when the
	 * database is not open or the task is missing.
	 */
	protected boolean isPrivate(long id) {
		super.isPrivate(id);
		
		Cursor cursor = null;
		if (App.DB != null)
			cursor = App.DB.getTask(id);
		boolean bIsPrivate = false;
		
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				if (cursor.getLong(14) == 1) {
					bIsPrivate = true;
				}
			}
			
			cursor.close();
		}
		
		return bIsPrivate;
	}

	/**
	 * The no-argument sort methods are the spinner's entry points and rebuild the list at once;
	 * buildCursor uses the flagged versions with no refresh.
	 */
	private void onSortSubject() {
		onSortSubject(true);
	}
	
	private void onSortPriority() {
		onSortPriority(true);
	}

	private void onSortDueDate() {
		onSortDueDate(true);
	}
	
	private void onSortStartDate() {
		onSortStartDate(true);
	} 
	
	private void onSortCategory() {
		onSortCategory(true);
	}

	private void onSortStatus() {
		onSortStatus(true);
	}
	
	private void onSortAlarmDate() {
		onSortAlarmDate(true);
	}
	
	private void onSortPercentComplete() {
		onSortPercentComplete(true);	
	}
	
	private void onSortProject() {
		onSortProject(true);
	}
	
	private void onSortModified() {
		onSortModified(true);
	}

	/**
	 * Each sort method writes the primary field together with a fixed secondary field, so the pair
	 * always changes together; a subject sort falls back to priority order.
	 */
	private void onSortSubject(boolean bAutoRefresh) {
		App.setPrefStr("taskPrimarySort", "subject");
		App.setPrefStr("taskSecondarySort", "priority");
		
		if (bAutoRefresh)
			refreshList(true);
	}

	private void onSortPriority(boolean bAutoRefresh) {
		// The primary field depends on priority style: style 2 sorts by priority text, other
		// styles by the number.
		long lPriorityStyle = Tasks.getPriorityStyle();			
		App.setPrefStr("taskPrimarySort", lPriorityStyle == 2 ? "priorityString" : "priority");
		App.setPrefStr("taskSecondarySort", "subject");
		
		if (bAutoRefresh)
			refreshList(true);
	}

	/**
	 * The due-date sort pairs with priority and also writes subject as the tertiary preference.
	 */
	private void onSortDueDate(boolean bAutoRefresh) {
		App.setPrefStr("taskPrimarySort", "startTimestamp");
		App.setPrefStr("taskSecondarySort", "priority");
		App.setPrefStr("taskTertiarySort", "subject");

		if (bAutoRefresh)
			refreshList(true);
	}

	private void onSortStartDate(boolean bAutoRefresh) {
		App.setPrefStr("taskPrimarySort", "startDate2");
		App.setPrefStr("taskSecondarySort", "priority");
		App.setPrefStr("taskTertiarySort", "subject");

		if (bAutoRefresh)
			refreshList(true);
	}

	private void onSortCategory(boolean bAutoRefresh) {
		App.setPrefStr("taskPrimarySort", "clxcategory");
		App.setPrefStr("taskSecondarySort", "subject");
		
		if (bAutoRefresh)
			refreshList(true);
	}

	private void onSortStatus(boolean bAutoRefresh) {
		App.setPrefStr("taskPrimarySort", "status");
		App.setPrefStr("taskSecondarySort", "priority");

		if (bAutoRefresh)
			refreshList(true);
	}
	
	private void onSortAlarmDate(boolean bAutoRefresh) {
		App.setPrefStr("taskPrimarySort", "alarmDateTime");
		App.setPrefStr("taskSecondarySort", "priority");

		if (bAutoRefresh)
			refreshList(true);
	}
	
	private void onSortPercentComplete(boolean bAutoRefresh) {
		App.setPrefStr("taskPrimarySort", "percentComplete");
		App.setPrefStr("taskSecondarySort", "startTimestamp");

		if (bAutoRefresh)
			refreshList(true);
	}

	private void onSortProject(boolean bAutoRefresh) {
		App.setPrefStr("taskPrimarySort", "project");
		App.setPrefStr("taskSecondarySort", "startTimestamp");
		App.setPrefStr("taskTertiarySort", "subject");

		if (bAutoRefresh)
			refreshList(true);
	}

	private void onSortModified(boolean bAutoRefresh) {
		App.setPrefStr("taskPrimarySort", "modifiedHH");
		App.setPrefStr("taskSecondarySort", "startTimestamp");
		App.setPrefStr("taskTertiarySort", "subject");

		if (bAutoRefresh)
			refreshList(true);
	}

	protected long getFirstNonPrivateRecordId() {
		return getFirstNonPrivateRecordId(getCursor());
	}
	
	/**
	 * Walks forward from the first row past rows whose column 14 is 1, and returns the column 0 id
	 * of the first other row. Returns 0 when the cursor is null, empty or all private. Example:
	 * rows private, private, then id 42 give 42. The cursor is left on the found row or past the
	 * end.
	 */
	protected long getFirstNonPrivateRecordId(Cursor cursor) {
		if (cursor == null)
			return 0;

		final int ID_COLUMN = 0;
		final int PRIVATE_COLUMN = 14;
		long lRecordID = 0;

		if (cursor.moveToFirst()) {
			int iPrivate = cursor.getInt(PRIVATE_COLUMN);
			while (iPrivate == 1) {
				if (cursor.moveToNext() == false)
					break;
				
				iPrivate = cursor.getInt(PRIVATE_COLUMN);
			}
			
			if (cursor.isAfterLast() == false) {
				lRecordID = cursor.getLong(ID_COLUMN);
			}
		}

		return lRecordID;
	}

	protected void onGroupBy() {
		// The current m_lGroupBy is saved as groupByTasks, and the binder's header cache and group
		// column are updated to match.
		super.onGroupBy();
		
		String sPrimarySort = App.getPrefStr("taskPrimarySort", "startTimestamp");
		App.setPrefLong("groupByTasks", m_lGroupBy);
		
		m_cTasksViewBinder.resetHeaders();
		m_cTasksViewBinder.updateGroupByColumn();
		
		// In the cases tested below, the primary sort switches to subject, with priority as
		// secondary, without an immediate refresh. Example: grouping by category (2) with primary
		// clxcategory becomes a subject-then-priority sort inside each category.
		if (sPrimarySort.equalsIgnoreCase("clxcategory") && m_lGroupBy == 2) {
			onSortSubject(false);
		} else if (sPrimarySort.equalsIgnoreCase("priority") || (sPrimarySort.equalsIgnoreCase("priorityString") && m_lGroupBy == 3)) {
			onSortSubject(false);
		} else if (sPrimarySort.equalsIgnoreCase("status") && m_lGroupBy == 4) {
			onSortSubject(false);
		} else if (sPrimarySort.equalsIgnoreCase("startTimestamp") && m_lGroupBy == 6) {
			onSortSubject(false);
		} else if (sPrimarySort.equalsIgnoreCase("clxcategory") && m_lGroupBy == 2) {
			onSortSubject(false);
		} 
		
		// The sort spinner is refilled because its items leave out the field now used for
		// grouping.
		updateSortBy();
		
		refreshList(true);
	}
	
	@Override
	protected Utility.SpinnerItem[] getGroupByItems() {
		// Item ids are the m_lGroupBy values that buildCursor and updateGroupByColumn switch on: 0
		// none, 1 location, 2 category, 3 priority, 4 status, 5 contacts, 6 due date, 7 gtd
		// status, 8 project.
		super.getGroupByItems();

		ArrayList<SpinnerItem> arrayGroupBy = new ArrayList<SpinnerItem>();
		
		arrayGroupBy.add(new SpinnerItem(getString(R.string.None), 0));
		arrayGroupBy.add(new SpinnerItem(getString(R.string.Location), 1));
		arrayGroupBy.add(new SpinnerItem(getString(R.string.Category), 2));
		arrayGroupBy.add(new SpinnerItem(getString(R.string.Priority), 3));
		arrayGroupBy.add(new SpinnerItem(getString(R.string.field_status), 4));
		arrayGroupBy.add(new SpinnerItem(getString(R.string.contacts), 5));
		arrayGroupBy.add(new SpinnerItem(getString(R.string.Due_Date), 6));
		arrayGroupBy.add(new SpinnerItem(getString(R.string.gtd_status), 7));
		arrayGroupBy.add(new SpinnerItem(getString(R.string.field_project), 8));

		Utility.SpinnerItem[] spinnerItems = new Utility.SpinnerItem[arrayGroupBy.size()];
		spinnerItems = arrayGroupBy.toArray(spinnerItems);
		
		return spinnerItems;
	}

	/**
	 * Rebuilds the sort spinner, leaving out the field that matches the current grouping, then
	 * selects the stored primary sort; a stored priorityString matches the "priority" item. When
	 * the stored field is not in the list, no selection is made.
	 */
	protected void updateSortBy() {
		ArrayList<SpinnerItem> arraySortBy = new ArrayList<SpinnerItem>();

    	// Get the default sort field so we can match it below
		String sPrimarySort = App.getPrefStr("taskPrimarySort", "startTimestamp");
		String sPrimarySortAlt = null;
		if (sPrimarySort != null && sPrimarySort.equalsIgnoreCase("priorityString")) 
			sPrimarySortAlt = "priority";
		
		arraySortBy.add(new SpinnerItem(getString(R.string.sort_by_subject), "subject"));
		if (m_lGroupBy != 3)
			arraySortBy.add(new SpinnerItem(getString(R.string.sort_by_priority), "priority"));
		
		if (m_lGroupBy != 4)
			arraySortBy.add(new SpinnerItem(getString(R.string.sort_by_status), "status"));
		
		if (m_lGroupBy != 6)
			arraySortBy.add(new SpinnerItem(getString(R.string.sort_by_duedate), "startTimestamp"));
		
		arraySortBy.add(new SpinnerItem(getString(R.string.sort_by_startdate), "startDate2"));
		arraySortBy.add(new SpinnerItem(getString(R.string.sort_by_alarmdate), "alarmDateTime"));
		arraySortBy.add(new SpinnerItem(getString(R.string.sort_by_percent_complete), "percentComplete"));
		if (m_lGroupBy != 2)
			arraySortBy.add(new SpinnerItem(getString(R.string.sort_by_category), "clxcategory"));

		if (m_lGroupBy != 8)
			arraySortBy.add(new SpinnerItem(getString(R.string.sort_by_project), "project"));
		arraySortBy.add(new SpinnerItem(getString(R.string.sort_by_modified), "modifiedHH"));

		Utility.SpinnerItem[] spinnerItems = new Utility.SpinnerItem[arraySortBy.size()];
		spinnerItems = arraySortBy.toArray(spinnerItems);
		
		Utility.fillSpinner(m_spSortBy, this, spinnerItems);
		
		// Ensure the correct item is selected in the spinner.
		int iSortBySize = m_spSortBy.getCount();
		for (int i = 0; i < iSortBySize; i++) {
			Utility.SpinnerItem item = (SpinnerItem)m_spSortBy.getItemAtPosition(i);
			if (item.m_sId.equalsIgnoreCase(sPrimarySort) || (sPrimarySortAlt != null && item.m_sId.equalsIgnoreCase(sPrimarySortAlt))) {
				m_spSortBy.setSelection(i);
				break;
			}
		}
	}

	/**
	 * Entry point for callers without the bypass flag, so a rollover already done today is
	 * skipped.
	 */
	static public void autoRolloverTasks(Context cContext) {
		autoRolloverTasks(cContext, false);
	}
	
	static public void autoRolloverTasks(Context cContext, boolean bIgnorePreviousRollover) {
		try {
			if (App.DB == null)
				return;
			
			// Nothing happens unless automatic rollover is enabled in taskRolloverAuto.
			if (App.getPrefLong(cContext, "taskRolloverAuto", 0) == 0)
				return;
			
			Log.d(TAG, "autoRolloverTasks(" + bIgnorePreviousRollover + ")");

			boolean bRolloverTasks = false;
			long lRolloverDate = App.getPrefLong(cContext, "taskRolloverDate", 0);
			Calendar cRolloverCal = Calendar.getInstance();
			cRolloverCal.setTimeInMillis(lRolloverDate);
			Calendar cNowCal = Calendar.getInstance();
			int iRolloverDayOfYear = cRolloverCal.get(Calendar.DAY_OF_YEAR);
			int iNowDayOfYear = cNowCal.get(Calendar.DAY_OF_YEAR);
			long lTimeNow = System.currentTimeMillis();
			// Rollover runs when the stored rollover time falls on a different day of the year
			// than now, lies in the future, or the caller forces it. Example: a last run at 23:00
			// yesterday and now 08:00 give different day numbers, so tasks roll over; after a run
			// at 07:00 today, it is skipped.
			if (iNowDayOfYear != iRolloverDayOfYear || lRolloverDate > lTimeNow || bIgnorePreviousRollover)
				bRolloverTasks = true;
			
			if (bRolloverTasks) {
				Log.d(TAG, "autoRolloverTasks() rolling over tasks");
				rolloverTasks(cContext);
				// The time of this run is stored so that later calls today skip.
				App.setPrefLong(cContext, "taskRolloverDate", Calendar.getInstance().getTimeInMillis());
			} else
				Log.d(TAG, "autoRolloverTasks() ignoring rollover, already done them today");
		} catch(Exception ex) {
			Log.e(TAG, "autoRolloverTasks()", ex);
		}
	}
	
	/**
	 * Moves incomplete past-due tasks forward in two passes: non-recurring tasks to today, and
	 * recurring tasks to their next occurrence. Alarms are recomputed to keep their day offset and
	 * time of day. Returns false, after logging, if anything threw; rows written before the
	 * failure stay written.
	 */
	static public boolean rolloverTasks(Context cContext) {
		boolean bSuccess = true;
		Calendar cCalLast = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		Calendar cCalAlarm = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		
		try {
			Calendar cCalNow = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			// Now is shifted into the UTC calendar by changeTimeZoneAndKeepTime and set to
			// 12:00:00.000. lTimeNow is therefore noon of that day, and it is both the cutoff for
			// past tasks and their new due date.
			cCalNow.setTimeInMillis(ClSqlDatabase.changeTimeZoneAndKeepTime(System.currentTimeMillis(), TimeZone.getDefault().getID(), "UTC"));
			cCalNow.set(Calendar.MINUTE, 0);
			cCalNow.set(Calendar.SECOND, 0);
			cCalNow.set(Calendar.MILLISECOND, 0);
			cCalNow.set(Calendar.HOUR_OF_DAY, 12);
			long lTimeNow = cCalNow.getTimeInMillis();
			boolean bUpdated = false;
			Cursor cursor = null;

			Log.d(TAG, "rolloverTasks() begin");
			
			// Move all past incomplete non-recurring tasks to today
			String[] arrayWhere = {Long.toString(lTimeNow), "0", "0"};
			
			// The arguments fill the placeholders in order: a start before noon today, a start
			// after 0 (so undated tasks are skipped), and completed equal to 0. The rrule test
			// keeps tasks with no rule or one no longer than one character.
			if (App.DB != null)
				cursor = App.DB.getTasks(Tasks.TASKS_FIELDS_ALL, "(startTimestamp<? AND startTimestamp>? AND (NOT (length(rrule)>1) OR rrule IS NULL) AND completed=?)", arrayWhere, null);
			
			if (cursor != null) {
				for (boolean bNext = cursor.moveToFirst(); bNext; bNext = cursor.moveToNext()) {
					long lRecordID = cursor.getLong(0);
					long lRecurrenceStartDate = cursor.getLong(25);
					long lStartTs = cursor.getLong(4);
					long lStartDate2 = cursor.getLong(13);
					long lAlarm = 0;
					
					// The alarm keeps its relation to the due date. The day difference between
					// lRecurrenceStartDate and the start timestamp, from
					// Utility.calculateDayDifference, is added to today's date, and
					// lRecurrenceStartDate's time of day is kept. Example: a difference of d days
					// with a reference time of 09:30 puts the alarm d days from today at 09:30.
					if (lRecurrenceStartDate != 0 && lStartTs != 0) {
						cCalLast.setTimeInMillis(lRecurrenceStartDate);
						int iNumDays = 0;
						if (lStartTs != 0) {
							Calendar cCalStart = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
							cCalStart.setTimeInMillis(lStartTs);
							iNumDays = Utility.calculateDayDifference(cCalLast, cCalStart);
						}
						
						cCalAlarm.set(Calendar.YEAR, cCalNow.get(Calendar.YEAR));
						cCalAlarm.set(Calendar.MONTH, cCalNow.get(Calendar.MONTH));
						cCalAlarm.set(Calendar.DAY_OF_MONTH, cCalNow.get(Calendar.DAY_OF_MONTH));
						cCalAlarm.add(Calendar.DAY_OF_MONTH, iNumDays);
						cCalAlarm.set(Calendar.HOUR_OF_DAY, cCalLast.get(Calendar.HOUR_OF_DAY));
						cCalAlarm.set(Calendar.MINUTE, cCalLast.get(Calendar.MINUTE));
						cCalAlarm.set(Calendar.SECOND, cCalLast.get(Calendar.SECOND));
						cCalAlarm.set(Calendar.MILLISECOND, 0);
						lAlarm = cCalAlarm.getTimeInMillis();
					}
					
					ContentValues cChange = new ContentValues();
					// Every row the query matched has a nonzero start before noon today, so this
					// always moves startTimestamp to noon today.
					if (lStartTs != 0 && lTimeNow > lStartTs)
						cChange.put("startTimestamp", lTimeNow);
					
					if (lStartDate2 != 0 && lTimeNow > lStartDate2)
						cChange.put("startTimestamp", lTimeNow);
					
					if (lAlarm != 0) {
						cChange.put("alarmDateTime", lAlarm);
						cChange.put("originalAlarm", lAlarm);
					}
					
					// modifiedHH is stamped on each updated task.
					cChange.put("modifiedHH", System.currentTimeMillis());
					
					if (App.DB != null) {
						App.DB.updateTask(lRecordID, cChange);
						bUpdated = true;
					}
				}
				
				cursor.close();
				cursor = null;
			}
			
			// Move past recurring tasks to their next occurrence
			Calendar cLocalNowTime = Calendar.getInstance();
			Calendar cNowForRecurrenceCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			cNowForRecurrenceCal.set(Calendar.YEAR, cLocalNowTime.get(Calendar.YEAR));
			cNowForRecurrenceCal.set(Calendar.MONTH, cLocalNowTime.get(Calendar.MONTH));
			cNowForRecurrenceCal.set(Calendar.DAY_OF_MONTH, cLocalNowTime.get(Calendar.DAY_OF_MONTH));
			cNowForRecurrenceCal.set(Calendar.HOUR_OF_DAY, 12);
			cNowForRecurrenceCal.set(Calendar.MINUTE, 0);
			cNowForRecurrenceCal.set(Calendar.SECOND, 0);
			cNowForRecurrenceCal.set(Calendar.MILLISECOND, 0);
			long lNow = cNowForRecurrenceCal.getTimeInMillis();
			
			String[] arrayWhere2 = new String[2];
			arrayWhere2[0] = Long.toString(lTimeNow);
			arrayWhere2[1] = "0";
			
			// This query has no completed test and needs a non-empty rrule. It uses the same noon
			// cutoff and skips undated tasks.
			if (App.DB != null)
				cursor = App.DB.getTasks(Tasks.TASKS_FIELDS_ALL, "startTimestamp<? AND startTimestamp>? AND length(rrule)>0", arrayWhere2, null);
			
			if (cursor != null) {
				for (boolean bNext = cursor.moveToFirst(); bNext; bNext = cursor.moveToNext()) {
					long lRecurringId = cursor.getLong(0);
					String sRRule = cursor.getString(21);
					long lRecurrenceStartDate = cursor.getLong(25);
					long lStartTS = cursor.getLong(4);
					long lStartDate2 = cursor.getLong(13);
					long lAlarm = 0;
					
					RecurringHelper cRecurringHelper = new RecurringHelper(sRRule, lStartTS);
					// Instances are listed from the task's start up to lNow, and tasks with none
					// are skipped. lNextStart defaults to the first instance and is replaced by
					// the first one on or after lNow.
					ArrayList<RecurringHelper.RecurringInstance> arrayInstances = cRecurringHelper.getInstances(lStartTS, lNow, 0, 0, "UTC");
					if (arrayInstances == null || arrayInstances.size() <= 0)
						continue;
					
					long lNextStart = arrayInstances.get(0).m_lStartDate;
					for (RecurringHelper.RecurringInstance cInstance : arrayInstances) {
						if (cInstance.m_lStartDate >= lNow) {
							lNextStart = cInstance.m_lStartDate;
							break;
						}
					}
					
					// The same alarm calculation as above, counted from the chosen occurrence
					// instead of from today.
					if (lRecurrenceStartDate != 0 && lStartTS != 0) {
						cCalLast.setTimeInMillis(lRecurrenceStartDate);
						int iNumDays = 0;
						if (lStartTS != 0) {
							Calendar cCalStart = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
							cCalStart.setTimeInMillis(lStartTS);
							iNumDays = Utility.calculateDayDifference(cCalLast, cCalStart);
						}
						
						cCalAlarm.setTimeInMillis(lNextStart);
						cCalAlarm.add(Calendar.DAY_OF_MONTH, iNumDays);
						cCalAlarm.set(Calendar.HOUR_OF_DAY, cCalLast.get(Calendar.HOUR_OF_DAY));
						cCalAlarm.set(Calendar.MINUTE, cCalLast.get(Calendar.MINUTE));
						cCalAlarm.set(Calendar.SECOND, cCalLast.get(Calendar.SECOND));
						cCalAlarm.set(Calendar.MILLISECOND, 0);
						lAlarm = cCalAlarm.getTimeInMillis();
					}
					
					// A row is written only when it has a positive start and a non-blank rule.
					if (lStartTS > 0 && sRRule != null && sRRule.trim().length() > 0) {
						ContentValues values = new ContentValues();
						if (lStartTS != 0 && lNextStart > lStartTS)
							values.put("startTimestamp", lNextStart);
						
						if (lStartDate2 != 0 && lNextStart > lStartDate2)
							values.put("startTimestamp", lNextStart);
						
						if (lAlarm != 0) {
							values.put("alarmDateTime", lAlarm);
							values.put("originalAlarm", lAlarm);
						}
						
						values.put("modifiedHH", System.currentTimeMillis());
						
						if (App.DB != null) {
							App.DB.updateTask(lRecurringId, values);
							bUpdated = true;
						}
					}
				}
				
				cursor.close();
				cursor = null;
			}
			
			// Trigger a sync if any tasks were rolled over
			if (bUpdated == true && App.isCloudPushSync(cContext)) {
				if (CloudSyncService.Instance != null && CloudSyncService.Instance.isSyncing()) {
					Log.d(TAG, "Ignoring task rollover CloudSync, cloud sync is already syncing");
					Log.d(TAG, "Scheduling a cloud sync for later due to rollover");
					App.setPrefLong(cContext, "cloudSyncOnConnect", 1);
				} else {
					Log.d(TAG, "Starting CloudSync due to task rollovers");
					CloudSyncService.startSync(cContext, 'P', "rolloverTasks()");
				}
			} else if (bUpdated == true && App.isPlanPlusAutoSync(cContext)) {
				if (PlanPlusSyncService.Instance != null && PlanPlusSyncService.Instance.isSyncing()) {
					Log.d(TAG, "Ignoring task rollover PlanPlus autosync, planplus sync is already syncing");
				} else {
					Log.d(TAG, "Starting PlanPlus autosync due to task rollovers");
					PlanPlusSyncService.startSync(cContext, "rolloverTasks()", PlanPlusSyncService.SYNC_TYPE_AUTO);							
				}
			} else if (bUpdated == true && App.getPrefLong(cContext, "syncType") == 8) {
				long lPushSyncSetting = App.getPrefLong(cContext, "pushSync");
				if (lPushSyncSetting == 1 || lPushSyncSetting == 3) {
					Log.d(TAG, "Scheduling a cloud sync for later due to rollover");
					App.setPrefLong(cContext, "cloudSyncOnConnect", 1);
				}
			}
		} catch(Exception ex) {
			Log.e(TAG, "rolloverTasks()", ex);
			bSuccess = false;
		}
		
		Log.d(TAG, "rolloverTasks() end");
		return bSuccess;
	}
	
	/**
	 * Builds the cursor, adapter and binder for the list. In tablet mode with m_cTabletActivity
	 * null, the chosen record is shown as soon as the cursor exists, since buildCursor has just
	 * picked it.
	 */
	protected void setupCursorAndListView() {
		try {
			Cursor cursor = null;
			if (App.DB != null) {
				cursor = buildCursor();
				if (isTabletMode() && m_cTabletActivity == null)
					showTabletViewRecord(m_lViewRecordId);
			}
			
           	int iStyle = getStyle();
			// Priority binds to an image view for arrow style 0 and to a text view for the other
			// styles.
			int iPriorityField = (Tasks.getPriorityStyle() == 0) ? R.id.imageViewPriority : R.id.task_row_priority;
			int iIconField = App.useNewInterface(getContext()) ? R.id.task_row_image_newinterface : R.id.task_row_image;
			// from and to are parallel arrays: each column is bound to the view at the same index.
			// clxcategory appears twice so that both header views get a bind call, and
			// setViewValue decides by view id and cursor column index.
			String[] from = new String[] {"priority", "subject", "startTimestamp", "clxcategory", "multiCategory", "alarmDateTime", "multiContactNames", "location", "percentComplete", "clxcategory", "status", "completed", "_id"};
			int[] to = new int[] {iPriorityField, R.id.task_row_subject, R.id.task_row_duedate, R.id.task_row_section_header, R.id.CategoryLineViewCategory, iIconField, R.id.task_row_link, R.id.task_row_location, R.id.task_row_status, R.id.LinearLayoutHeaderMain, R.id.task_row_status_text, R.id.CheckBoxCompleted, R.id.checkBoxSelected};

			TaskCursorAdapter tasks = new TaskCursorAdapter(this, R.layout.task_row, cursor, from, to);
			m_cTasksViewBinder = new TasksViewBinder(iStyle);
			tasks.setViewBinder(m_cTasksViewBinder);
			// The adapter's filter text comes back to runQuery on this activity.
			tasks.setFilterQueryProvider(this);

			setListAdapter(tasks);

			setupRightLeftSwipeListener();
			setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

			if (App.DB != null) {
				m_hashCategoryInfo = App.DB.getCategoryListMap();
			}
		} catch(Exception ex) {
			// A failure here is only logged; the list may be left without an adapter.
			Log.e(TAG, "setupCursorAndListView()", ex);
		}
	}
	
	/**
	 * Both listeners are created in the TasksViewBinder constructor, so they are null until
	 * setupCursorAndListView has run. Rows read their position back from the tag set in bindView
	 * or setViewValue.
	 */
	protected View.OnClickListener m_cOnClickListenerCompleted = null;
	protected View.OnClickListener m_cOnClickListenerStatusDate = null;
	
	/**
	 * Offers a choice between editing the row's status and its due date; only a single selection
	 * with id 0 or 1 acts.
	 */
	protected void onChangeStatusDate(final int iPosition) {
		GenericOption[] cOptions = new GenericOption[2];
		cOptions[0] = new GenericOption(0, getString(R.string.change_status));
		cOptions[1] = new GenericOption(1, getString(R.string.change_duedate));
		showGenericSelection(cOptions, null, false, new SelectionDlgCallback() {
			public void onResult(ArrayList<Object> arraySelected, boolean[] checkedItems, int which) {
				if (arraySelected != null && arraySelected.size() == 1) {
					GenericOptionList.GenericOption cOption = (GenericOptionList.GenericOption)arraySelected.get(0);
					if (cOption != null) {
						switch ((int)cOption.m_lID) {
						case 0:
							onChangeStatus(iPosition);
							break;
						case 1:
							onChangeDueDate(iPosition);
							break;
						}
					}
				}
			}

			public void onCancel() {				
			}
		});
		
	}
	
	/**
	 * Prefills the dialog with the row's status text from column 10 and writes a non-empty answer
	 * back; an empty answer changes nothing. The task id is captured in a final, so the callback
	 * updates the row chosen now even if the cursor moves.
	 */
	protected void onChangeStatus(int iPosition) {
		Cursor cursor = getCursor();
		long lID = 0;
		String sStatus = null;
		if (cursor.moveToPosition(iPosition)) {
			lID = cursor.getLong(0);
			sStatus = cursor.getString(10);
		}
		
		final long lRecordID = lID;
		
		showTextInputDialog(getString(R.string.app_name), getString(R.string.change_status), sStatus, null, new TextInputDialog.OnTextInputListener() {
			public void onResult(String sString, boolean bChagned) {
				ContentValues values = new ContentValues();
				if (sString != null && sString.length() > 0) {
					values.put("status", sString);
					App.DB.updateTask(lRecordID, values);
					if (m_cTasksViewBinder != null)
						m_cTasksViewBinder.resetHeaders();
					getCursor().requery();
					TasksListActivity.this.notifyDataSetChanged();
				}
			}
		});
	}
	
	/**
	 * The picker starts at the row's column 4 date. The picked local date is moved into UTC wall
	 * time and normalized by verifyUntimedDateInUTC before it is stored. recurrenceStartDate gets
	 * the same value only when column 22 was nonzero.
	 */
	protected void onChangeDueDate(int iPosition) {
		Cursor cursor = getCursor();
		long lID = 0;
		long lStartDate2 = 0;
		long lRecurrenceStartDate = 0;
		if (cursor.moveToPosition(iPosition)) {
			lID = cursor.getLong(0);
			lStartDate2 = cursor.getLong(4);
			lRecurrenceStartDate = cursor.getLong(22);
		}
		
		final long lRecordID = lID;
		final long lRecurStartDate = lRecurrenceStartDate;
		
		showDatePickerDialog(lStartDate2, new BaseActivity.DatePickerDialogCallback() {
			public void onResult(long lDate) {
				lDate = ClSqlDatabase.changeTimeZoneAndKeepTime(lDate, TimeZone.getDefault().getID(), "UTC");
				ContentValues values = new ContentValues();
				lDate = Utility.verifyUntimedDateInUTC(lDate);
				values.put("startTimestamp", lDate);
				if (lRecurStartDate != 0)
					values.put("recurrenceStartDate", lDate);
				values.put("modifiedHH", System.currentTimeMillis());
				App.DB.updateTask(lRecordID, values);
				if (m_cTasksViewBinder != null)
					m_cTasksViewBinder.resetHeaders();
				getCursor().requery();
				TasksListActivity.this.notifyDataSetChanged();				
			}
		});
	}

	/**
	 * Splits the column 9 category text into names; returns null when the position cannot be
	 * reached.
	 */
	@Override
	protected String[] getCategories(int iPosition) {
		Cursor cursor = getCursor();
		if (cursor != null && cursor.moveToPosition(iPosition))
			return CL_Tables.Categories.categoriesToArray(cursor.getString(9));
		
		return null;
	}

	/**
	 * Stores the normalized list in multiCategory and its first entry in clxcategory, so the two
	 * columns agree. It then requeries without rebuilding and notifies the base class with record
	 * type 3.
	 */
	@Override
	protected void onChangeRecordCategories(int iPosition, String[] arrayCategories) {
		Cursor cursor = getCursor();
		ContentValues cValues = new ContentValues();
		String sCategories = CL_Tables.Categories.arrayToCategories(arrayCategories);
		if (cursor != null && cursor.moveToPosition(iPosition)) {
			long lRecordID = cursor.getLong(0);
			cValues.put("multiCategory", CL_Tables.Categories.getNormalizedCategoryList(sCategories));
			cValues.put("clxcategory", CL_Tables.Categories.getFirstCategory(sCategories));
			cValues.put("modifiedHH", System.currentTimeMillis());
			App.DB.updateTask(lRecordID, cValues);
			refreshList(false);
			onUserDeletedRecord(3, lRecordID);
		}
	}

	@Override
	protected void onCategoryAdd(String sCategory) {
		// In multi-select mode, the category goes to every selected record instead of the tapped
		// row.
		if (isMultiSelectMode()) {
			onMultiSelectAddCategory(sCategory, getMultiSelectRecordIds(), m_iMultiSelectOptionAddCategory);
			return;
		}
		
		Cursor cursor = getCursor();
		ContentValues cValues = new ContentValues();
		if (cursor != null) {
			// The cursor is requeried before reading, so the stored position points at current
			// data.
			cursor.requery();
			if (cursor.moveToPosition(m_iCategoryClickedPosition)) {
				long lRecordID = cursor.getLong(0);
				// The new name is appended to the normalized existing list, and the whole list is
				// normalized again before both category columns are written.
				String sCategories = CL_Tables.Categories.getNormalizedCategoryList(CL_Tables.Categories.getNormalizedCategoryList(cursor.getString(9)) + sCategory);
				cValues.put("multiCategory", sCategories);
				cValues.put("clxcategory", CL_Tables.Categories.getFirstCategory(sCategories));
				cValues.put("modifiedHH", System.currentTimeMillis());
				App.DB.updateTask(lRecordID, cValues);
				refreshList(false);
				onUserDeletedRecord(3, lRecordID);
			}
		}
	}

	/**
	 * Takes the first ';'-separated entry of column 15 as a contact id, or 0 when the row or entry
	 * is empty. Non-numeric text makes Long.parseLong throw NumberFormatException.
	 */
	@Override
	protected long getContactID(int iPosition) {
		Cursor cursor = getCursor();
		String sContactID = null;
		if (cursor.moveToPosition(iPosition))
			sContactID = CL_Tables.getFirstEntryInList(cursor.getString(15), ";");
		
		if (sContactID != null && sContactID.length() > 0)
			return Long.parseLong(sContactID);
		
		return 0;
	}
	
	/**
	 * Adds per-row setup to SimpleCursorAdapter: newView styles each new row once, and bindView
	 * tags the row with its cursor position for the click listeners.
	 */
	protected class TaskCursorAdapter extends SimpleCursorAdapter {
		protected int m_iStyle = 0;
		protected int m_iStyleSmall = 0;
		
		protected GestureDetector m_gestureDetector = null;
		protected int m_iPosition = -1;
		protected DisplayMetrics m_dm = null;
		
		 /**
		  * Display metrics are kept for the dp-to-pixel sizes computed in newView.
		  */
		 public TaskCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
	         super(context, layout, c, from, to);
	         m_dm = App.getDisplayMetrics(context);
		 }
        
		 public View newView(Context context, Cursor cursor, ViewGroup parent) {
			 View row = super.newView(context, cursor, parent);
			 
			 TextView cHeaderView = (TextView)row.findViewById(R.id.task_row_section_header); 
			 // Main texts use the activity's style and the second-line texts below use the small
			 // style; views missing from a layout variant are skipped.
			 cHeaderView.setTextAppearance(getContext(), getStyle());

			 TextView cSubjectView = (TextView)row.findViewById(R.id.task_row_subject); 
			 cSubjectView.setTextAppearance(getContext(), getStyle());
			 
			 TextView cPriorityView = (TextView)row.findViewById(R.id.task_row_priority); 
			 cPriorityView.setTextAppearance(getContext(), getStyle());

			 TextView cDueDateView = (TextView)row.findViewById(R.id.task_row_duedate); 
			 cDueDateView.setTextAppearance(getContext(), getStyle());
			 
			 if (row.findViewById(R.id.task_row_link) != null) {
				 TextView cLinkView = (TextView)row.findViewById(R.id.task_row_link); 
				 cLinkView.setTextAppearance(getContext(), getStyleSmall());
			 }
			 
			 if (row.findViewById(R.id.task_row_location) != null) {
				 TextView cLocationView = (TextView)row.findViewById(R.id.task_row_location); 
				 cLocationView.setTextAppearance(getContext(), getStyleSmall());
			 }
			 
			 if (row.findViewById(R.id.task_row_status) != null) {
				 TextView cStatusView = (TextView)row.findViewById(R.id.task_row_status); 
				 cStatusView.setTextAppearance(getContext(), getStyleSmall());
			 }
			 
			 if (row.findViewById(R.id.task_row_status_text) != null) {
				 TextView cStatusTextView = (TextView)row.findViewById(R.id.task_row_status_text); 
				 cStatusTextView.setTextAppearance(getContext(), getStyleSmall());
			 }
			 
			 // Fonts are updated over the whole row after the styles are set.
			 BaseActivity.updateAllFonts((ViewGroup)row);

			 // Square priority icon sized by display size: 20, 26 or 14 dp for ids DISPLAYSIZE_BUSINESS, DISPLAYSIZE_DELIGHTFUL and DISPLAYSIZE_TYPEA,
			 // scaled by density. Any other id gives 0. Example: id DISPLAYSIZE_DELIGHTFUL at density 1.5 gives 39 px.
			 View imageViewPriority = row.findViewById(R.id.imageViewPriority);
			 int iPixels = 0;
				int iDisplaySizeID = m_iDisplaySizeID;
				switch (iDisplaySizeID) {
					case DisplaySize.DISPLAYSIZE_BUSINESS:
						iPixels = (int)(20 * m_dm.density);
						break;
					case DisplaySize.DISPLAYSIZE_DELIGHTFUL:
						iPixels = (int)(26 * m_dm.density);
						break;
					case DisplaySize.DISPLAYSIZE_TYPEA:
						iPixels = (int)(14 * m_dm.density);
						break;
				}
			 imageViewPriority.getLayoutParams().width = iPixels;
			 imageViewPriority.getLayoutParams().height = iPixels;
			 
			 View cSecondHeader = row.findViewById(R.id.LinearLayoutLines); 
			 // The line container is measured in UNSPECIFIED mode, which ignores the size given,
			 // to get its natural height before layout.
			 cSecondHeader.measure(View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED),
					 				 View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED));
			 int iSize = cSecondHeader.getMeasuredHeight();

			 // A positive height either sets a 2 dp left margin on the category strip in the new
			 // interface (3 px at density 1.5) or stretches the strip to that height in the old
			 // one.
			 if (iSize > 0) {
				 if (App.useNewInterface(getContext())) {
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)row.findViewById(R.id.CategoryLineViewCategory).getLayoutParams();
					layoutParams.leftMargin = (int)(2 * m_dm.density);
				 } else {
					row.findViewById(R.id.CategoryLineViewCategory).getLayoutParams().height = iSize;
				 }
			 }
			 
			 // Every new row gets the status/date listener; bindView supplies the position tag it
			 // reads.
			 row.findViewById(R.id.ViewStatusDateClickable).setOnClickListener(m_cOnClickListenerStatusDate);
			 
			 return row;
		 }
		 
		@Override
		 public void bindView (View view, Context context, Cursor cursor) {
		  super.bindView(view, context, cursor);
		  
		  // Views are recycled, so the position tag is set on every bind, both on the row and on
		  // the status/date tap view.
		  int iCursorPosition = cursor.getPosition();
		  view.setTag(Integer.valueOf(iCursorPosition));
		  view.findViewById(R.id.ViewStatusDateClickable).setTag(Integer.valueOf(iCursorPosition));
		 }
	 }
	
	/**
	 * Binds each row column by column. It shows section headers only on the first row of each
	 * group, formats due dates, priority, status, icons and checkboxes, and wires the tap zones.
	 * The first-row cache m_hashHeaders must be cleared through resetHeaders whenever the row
	 * order may change.
	 */
	class TasksViewBinder implements SimpleCursorAdapter.ViewBinder {
		private ClxSimpleDateFormat mDueDateFormatUTC = null;
		private ClxSimpleDateFormat mDueDateFormatYearUTC = null;
		
		private ClxSimpleDateFormat mDueDateFormatLocal = null;
		private ClxSimpleDateFormat mDueDateFormatYearLocal = null;
		
		private ClxSimpleDateFormat mDueDateFormatDOWUTC = null;
		private ClxSimpleDateFormat mDueDateFormatDOWLocal = null;
		
		private long mFirstMinuteOfToday = 0;
		protected int m_iStyle = 0;
		protected int m_iStyleSmall = 0;
		private int m_iGroupByColumn = -1;
		private long m_iPriorityStyle = 0;
		private DisplayMetrics m_dm = null;
		
		protected View.OnClickListener m_cOnClickListenerCategory = null;
		protected View.OnClickListener m_cOnClickListenerCategoryCompletion = null;
		
		TasksViewBinder(int iStyle) {
			Calendar cCal;
			// The UTC formats show due dates and the local formats show alarm times; the EEE
			// pattern gives the short weekday name.
			mDueDateFormatUTC = ClxSimpleDateFormat.getShortDateFormat(getContext());
			mDueDateFormatYearUTC = ClxSimpleDateFormat.getDateFormat(getContext());
			mDueDateFormatLocal = ClxSimpleDateFormat.getShortDateFormat(getContext());
			mDueDateFormatYearLocal = ClxSimpleDateFormat.getDateFormat(getContext());
			mDueDateFormatDOWUTC = new ClxSimpleDateFormat("EEE");
			mDueDateFormatDOWLocal = new ClxSimpleDateFormat("EEE");
			
			// Today's local year, month and day are written into a UTC calendar at 00:00, so the
			// value compares with the UTC due dates; dates before it are drawn in red.
			cCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			Calendar cCalToday = Calendar.getInstance();
			cCal.set(Calendar.YEAR, cCalToday.get(Calendar.YEAR));
			cCal.set(Calendar.MONTH, cCalToday.get(Calendar.MONTH));
			cCal.set(Calendar.DAY_OF_MONTH, cCalToday.get(Calendar.DAY_OF_MONTH));
			cCal.set(Calendar.HOUR_OF_DAY, 0);
			cCal.set(Calendar.MINUTE, 0);
			cCal.set(Calendar.SECOND, 0);
			cCal.set(Calendar.MILLISECOND, 0);
			mFirstMinuteOfToday = cCal.getTimeInMillis();
			// Dividing and multiplying by 1000 drops any milliseconds, which are already zero
			// here.
			mFirstMinuteOfToday = (mFirstMinuteOfToday / 1000) * 1000;
		
			mDueDateFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
			mDueDateFormatYearUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
			mDueDateFormatDOWUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
			// resetHeaders, setStyle and updateGroupByColumn run in the constructor, so a new
			// binder starts with an empty cache and the current grouping.
			resetHeaders();
		    setStyle(iStyle);

		    updateGroupByColumn();
		    
			// The completion checkbox listener reads the box's new state after the click and
			// passes it as the target, so onComplete writes only when it differs.
			m_cOnClickListenerCompleted = new View.OnClickListener() {
				public void onClick(View cView) {
					CheckBox checkBox = (CheckBox)cView;
					int iPosition = (Integer)cView.getTag();
					onComplete(iPosition, checkBox.isChecked());
				}
			};
			
			m_cOnClickListenerStatusDate = new View.OnClickListener() {
				public void onClick(View cView) {
					int iPosition = (Integer)cView.getTag();
					onChangeStatusDate(iPosition);
				}
			};
			
			m_iPriorityStyle = Tasks.getPriorityStyle();
			m_dm = App.getDisplayMetrics(getContext());
			
			m_cOnClickListenerCategory = new View.OnClickListener() {
				public void onClick(View cView) {
					int iPosition = (Integer)cView.getTag();
					onCategoryViewClick(iPosition);
				}
			};
			
			m_cOnClickListenerCategoryCompletion = new View.OnClickListener() {
				public void onClick(View cView) {
					int iPosition = (Integer)cView.getTag();
					onCategoryCompletionViewClick(iPosition);
				}
			};
			
			// m_lTodayTime equals mFirstMinuteOfToday, and the weekday window ends 14 days later
			// at 12:00. Both are fixed when the binder is built and move to a new day only when
			// setupCursorAndListView runs again. Example: a task due three days from today shows
			// its weekday before the date; one due in three weeks does not.
			m_lTodayTime = cCal.getTimeInMillis(); //  first minute today
			cCal.add(Calendar.DAY_OF_MONTH, 14);
			cCal.set(Calendar.HOUR_OF_DAY, 12);
			m_lIncludeDOWMaxTime = cCal.getTimeInMillis();
		}
		
		/**
		 * The small text style follows the display size: DISPLAYSIZE_DELIGHTFUL and DISPLAYSIZE_TYPEA have their own, and every other
		 * id uses the business style.
		 */
		public void setStyle(int iStyle) {
			m_iStyle = iStyle;
			switch(m_iDisplaySizeID) {
				case DisplaySize.DISPLAYSIZE_DELIGHTFUL:
					m_iStyleSmall = R.style.DelightfulTheme_Small;
					break;
				case DisplaySize.DISPLAYSIZE_TYPEA:
					m_iStyleSmall = R.style.TypeATheme_Small;
					break;
				default:
					m_iStyleSmall = R.style.BusinessTheme_Small;
					break;
			}
		}
		
		/**
		 * Maps the upper-cased group text to the cursor position of the first row in that group,
		 * so the backward scan in setViewValue runs once per group.
		 */
		public Hashtable<String, Integer> m_hashHeaders = new Hashtable<String, Integer>();
		
		private long m_lTodayTime = 0;
		private long m_lIncludeDOWMaxTime = 0;
		
		/**
		 * Always returns true, so SimpleCursorAdapter never applies its own binding. Views not
		 * matched below get the column text, or nothing when they are not text views.
		 */
		public boolean setViewValue(View cView, Cursor cursor, int columnIndex) {
			int iBackgroundColor = getContext().getResources().getColor(R.color.groupby_header);
			if (App.useNewInterface(getContext()))
				iBackgroundColor = App.Colors.ColorGroupByBackground;
			
			boolean bHandled = false;
			boolean bIsPrivate = (cursor.getLong(14) == 1);
			TextView cTextView = (cView instanceof TextView) ? (TextView)cView : null;
			String sCellText = null;
			
			// The selection checkbox is shown only in multi-select mode and mirrors the row's
			// selected state.
			if (cView.getId() == R.id.checkBoxSelected) {
				CheckBox cCheckBox = (CheckBox)cView;
				if (isMultiSelectMode()) {
					cCheckBox.setVisibility(View.VISIBLE);
					cCheckBox.setChecked(isListItemSelected(cursor.getPosition()));
				} else {
					cCheckBox.setVisibility(View.GONE);
				}
				
				bHandled = true;
			}
			
			if (cView.getId() == R.id.task_row_status_text || cView.getId() == R.id.task_row_location ||
					cView.getId() == R.id.task_row_link) {
				// Second-line texts get the white-theme or black-theme color on each bind.
				if (m_iThemeID == R.style.CLTheme_White) {
					((TextView)cView).setTextColor(getResources().getColor(R.color.list_second_line_themewhite));
				 } else {
					((TextView)cView).setTextColor(getResources().getColor(R.color.list_second_line_themeblack));
				 }
			}
			
			boolean bIsHeaderView = (cView.getId() == R.id.task_row_section_header || cView.getId() == R.id.LinearLayoutHeaderMain);
			// Headers show only when grouping is active: a column of 0 or more, or -2 for gtd
			// status. Example: for rows in groups A, A, B, B, binding row 3 scans back to row 1,
			// whose group differs, so B's first row is 2. Row 2 shows the header and row 3 hides
			// it.
			if ((m_iGroupByColumn >= 0 || m_iGroupByColumn == -2) && bIsHeaderView) {
				String sHeader = getGroupBy(cursor);
				Integer iHeader = m_hashHeaders.get(sHeader.toUpperCase());
				int iPosition =  cursor.getPosition();
				if (iHeader == null) {
					// The scan compares without case; reaching the start means the group begins at
					// row 0.
					while (cursor.moveToPrevious()) {
						if (getGroupBy(cursor).equalsIgnoreCase(sHeader) == false) {
							iHeader = cursor.getPosition() + 1;
							break;
						}
					}
					
					if (iHeader == null)
						iHeader = 0;
					
					// The cursor is moved back because the adapter goes on reading other columns
					// of this row from the same cursor.
					cursor.moveToPosition(iPosition);
					m_hashHeaders.put(sHeader.toUpperCase(), iHeader);
				}
				
				if (iHeader == null || iPosition != iHeader)
					cView.setVisibility(View.GONE);
				else {
					int iBorderColor = iBackgroundColor;
					// For category grouping, the header uses the raw category text, treats the
					// no-category name as empty, and takes its color from the category. A border
					// color derived from it is used for the non-text header view.
					if (m_lGroupBy == 2) {
						sHeader = cursor.getString(m_iGroupByColumn);
						if (sHeader != null && sHeader.equalsIgnoreCase(m_sNoCategoryName))
							sHeader = "";
						
						iBackgroundColor = getCategoryColor(sHeader);
						iBorderColor = CL_Tables.Categories.borderColor(iBackgroundColor);
					}
					
					if (sHeader == null || sHeader.length() == 0) {
						if (m_iGroupByColumn == 2)
							sHeader = getString(R.string.no_category);
						else if (m_iGroupByColumn == 7)
							sHeader = getString(R.string.no_location);
						else if (m_iGroupByColumn == 3)
							sHeader = getString(R.string.no_priority);
						else if (m_iGroupByColumn == 10)
							sHeader = getString(R.string.no_status);
						else if (m_iGroupByColumn == 16)
							sHeader = getString(R.string.no_contacts);
						else if (m_iGroupByColumn == 20)
							sHeader = getString(R.string.no_project);
					}
					
					cView.setVisibility(View.VISIBLE);
					if (cTextView != null) {
						// Text is white on dark backgrounds and black on light ones.
						if (CL_Tables.Categories.isColorDark(iBackgroundColor)) {
							cTextView.setTextColor(Color.WHITE);
						} else {
							cTextView.setTextColor(Color.BLACK);
						}

						cTextView.setText(sHeader);
						cTextView.setBackgroundColor(iBackgroundColor);
					} else
						cView.setBackgroundColor(iBorderColor);
				}

				bHandled = true;
			} else if (bIsHeaderView) {
				// With grouping off, both header views are hidden.
				cView.setVisibility(View.GONE);
				bHandled = true;
			}
			
			if (bHandled == false) {
				// Column 4 is the due-date cell. When sorting by alarm, it shows the alarm from
				// column 8 in local time; otherwise it shows the UTC start date normalized by
				// verifyUntimedDateInUTC.
				if (columnIndex == 4) {
					try {
						long lDate;

						ClxSimpleDateFormat cDueDateFormat = null;
						ClxSimpleDateFormat cDueDateFormatYear = null;
						ClxSimpleDateFormat cDueDateFormatDOW = null;
						if (bShowAlarmInsteadOfDueDate) {
							lDate = cursor.getLong(8); // alarm timestamp
							cDueDateFormat = mDueDateFormatLocal;
							cDueDateFormatYear = mDueDateFormatYearLocal;
							cDueDateFormatDOW = mDueDateFormatDOWLocal;
						} else {
							lDate = Utility.verifyUntimedDateInUTC(cursor.getLong(4)); // start timestamp
							cDueDateFormat = mDueDateFormatUTC;
							cDueDateFormatYear = mDueDateFormatYearUTC;
							cDueDateFormatDOW = mDueDateFormatDOWUTC;
						}
						
						if (lDate != 0) {
							Calendar cCalDate = Calendar.getInstance();
							int iYear = cCalDate.get(Calendar.YEAR);
							cCalDate.setTimeInMillis(lDate);
							String sDate = null;
							// The year is printed only when it differs from the current local
							// year.
							if (iYear == cCalDate.get(Calendar.YEAR)) {
								sDate = cDueDateFormat.format(lDate);
							} else {
								sDate = cDueDateFormatYear.format(lDate);
							}
							
							if (lDate >= m_lTodayTime && lDate <= m_lIncludeDOWMaxTime) {
								String sDOW = cDueDateFormatDOW.format(lDate);
								sDate = sDOW + " " + sDate;
							}
							
							sCellText = sDate;
							// Private rows show "*****" when masking is on, but the red overdue
							// color below still follows the real date.
							if (bIsPrivate && m_bMaskPrivate && sDate != null && sDate.length() > 0) {
								sCellText = "*****";
							}
							
							cTextView.setText(sCellText);
							
							// Dates before today's first minute are red; others follow the theme.
							if (lDate < mFirstMinuteOfToday) {
								cTextView.setTextColor(Color.RED);
							} else {
								if (m_iThemeID == R.style.CLTheme_Black) {
									cTextView.setTextColor(Color.WHITE);
								} else {
									cTextView.setTextColor(Color.BLACK);
								}
							}
						} else
							cTextView.setText("");
					} catch(Exception ex) {
						// A failure while formatting shows "err" in the cell instead of breaking
						// the list.
						Log.e(TAG, "Task Due Date failed", ex);
						if (cTextView != null)
							cTextView.setText("err");
					}
					
					bHandled = true;
				} else if (columnIndex == 10) {
					// Column 10 is the status cell; with the percent sort it shows column 11
					// followed by %.
					if (bShowPercentInsteadOfStatus) {
						int iPercentComplete = cursor.getInt(11);
						sCellText = Integer.toString(iPercentComplete) + "%";
					} else
						sCellText = cursor.getString(columnIndex);
					
					// do not show not started status because it is the default and thus redundant, just show empty string
					if (sCellText != null && (sCellText.equalsIgnoreCase("Not Started") || sCellText.equalsIgnoreCase(getString(R.string.status_not_started))))
						sCellText = "";
					
					cTextView.setText(sCellText);
					bHandled = true;
				} else if (columnIndex == 3) {
					int iPriority = (int)cursor.getLong(3);
					// Arrow style 0 shows an image for priority 3 (low) and 1 (high) and hides it
					// for every other value. Other styles show text from getPrioritySymbol, with
					// column 12 as the priority text.
					if (m_iPriorityStyle == 0) {
						// Draw arrow icons for priority
						ImageView imageViewPriority = ((ImageView)cView);
	
						int iResourcePic = 0;
						switch (iPriority) {
						case 3:
							iResourcePic = R.drawable.priority_low;
							break;
						case 1:
							iResourcePic = R.drawable.priority_high;
							break;
						}
		
						if (iResourcePic == 0) {
							imageViewPriority.setVisibility(View.GONE);
						} else {
							imageViewPriority.setVisibility(View.VISIBLE);
							Drawable cDrawable = getResources().getDrawable(iResourcePic);
							imageViewPriority.setImageDrawable(cDrawable);
						}
					} else {
						// priority symbol as text
						String sPriorityString = cursor.getString(12);
						String sPrioritySymbol = TasksListActivity.getPrioritySymbol(iPriority, sPriorityString);
						cTextView.setText(sPrioritySymbol);
						cTextView.setVisibility(View.VISIBLE);
					}
					
					bHandled = true;
				} else if (columnIndex == 16) {
					// show first contact
					String sContactFullName = cursor.getString(16);
					String[] arrayFullNames = Utility.splitString(sContactFullName, ";");
					if (arrayFullNames != null && arrayFullNames.length > 0) {
						sContactFullName = arrayFullNames[0];
						if (cursor.getString(7).contentEquals("") == false) {
							sContactFullName += ", ";
						}
					} else
						sContactFullName = "";
					
					cTextView.setText(sContactFullName);
					bHandled = true;
				} else if (cView.getId() == R.id.CategoryLineViewCategory) {
					// The strip gets one color per category, or the no-category color once when
					// there is none. Its tap target is the sibling ViewCategoryClickable, whose
					// listener follows m_bCombineTapZoneCategoryCompletion and whose tag is the
					// row position.
					CategoryLineView cCategoryLineView = (CategoryLineView)cView;
					String sCategories = cursor.getString(columnIndex);
					String[] arrayCategories = CL_Tables.Categories.categoriesToArray(sCategories);
					ArrayList<Integer> arrayColors = new ArrayList<Integer>();
					
					if (arrayCategories != null && arrayCategories.length > 0) {
						int iCategoryLength = arrayCategories.length;
						for (int iCategory = 0; iCategory < iCategoryLength; iCategory++) {
							String sCategory = arrayCategories[iCategory];
							arrayColors.add(getCategoryColor(sCategory));
						}
					} else {
						arrayColors.add(getCategoryColor(""));
					}
					
					cCategoryLineView.setColors(arrayColors);
					View cView2 = (View)cView.getParent();
					cView2 = cView2.findViewById(R.id.ViewCategoryClickable); 
					if (m_bCombineTapZoneCategoryCompletion)
						cView2.setOnClickListener(m_cOnClickListenerCategoryCompletion);
					else
						cView2.setOnClickListener(m_cOnClickListenerCategory);
					cView2.setTag(cursor.getPosition());
					
					bHandled = true;
				} else if (cView.getId() == R.id.task_row_image_alarm) {
					cView.setVisibility(cursor.getLong(columnIndex) != 0 ? View.VISIBLE : View.GONE);
				} else if (cView.getId() == R.id.task_row_image_recur) {
					String sRecur = cursor.getString(21);
					cView.setVisibility((sRecur != null && sRecur.length() > 1) ? View.VISIBLE : View.GONE);
				} else if (cView.getId() == R.id.imageViewStatus) {
					// status image is not bound
				} else if (cView.getId() == R.id.task_row_image || cView.getId() == R.id.task_row_image_newinterface) {
					// A rule longer than one character counts as recurring. Recurring with an
					// alarm, recurring alone and alarm alone each get an icon, the first two in a
					// black or white variant for the theme; with neither, the image is hidden.
					long lAlarm = cursor.getLong(columnIndex);
					ImageView imageView = ((ImageView)cView);
					String sRecurrence = cursor.getString(21);
					
					int iResourcePic = 0;
					if (lAlarm > 0 && sRecurrence != null && sRecurrence.length() > 1) {
						if (m_iThemeID == R.style.CLTheme_White)
							iResourcePic = R.drawable.recur28black_alarm;
						else
							iResourcePic = R.drawable.recur28white_alarm;
					} else if (sRecurrence != null && sRecurrence.length() > 1) {
						if (m_iThemeID == R.style.CLTheme_White)
							iResourcePic = R.drawable.recur28black;
						else
							iResourcePic = R.drawable.recur28white;
					} else if (lAlarm > 0) {
						iResourcePic = R.drawable.alarm28;
					}

					if (iResourcePic > 0) {
						Drawable cDrawable = getResources().getDrawable(iResourcePic);
						imageView.setImageDrawable(cDrawable);
						imageView.setVisibility(View.VISIBLE);
					} else {
						imageView.setVisibility(View.GONE);
					}
					
					bHandled = true;
				} else if (cView.getId() == R.id.CheckBoxCompleted) {
					// The completion box reflects column 5. When its parent is the tap layout, the
					// combined flag puts the menu listener on that layout; otherwise the plain
					// toggle listener goes on the box itself.
					if (cursor.getInt(5) == 1) {
						((CheckBox) cView).setChecked(true);
					} else {
						((CheckBox) cView).setChecked(false);
					}
					
					cView.setTag(cursor.getPosition());
					View cTapView = (View)cView.getParent();
					if (cTapView.getId() == R.id.linearLayoutCheckBoxCompleted) {
						if (m_bCombineTapZoneCategoryCompletion)
							cTapView.setOnClickListener(m_cOnClickListenerCategoryCompletion);
						else
							cView.setOnClickListener(m_cOnClickListenerCompleted);
						cTapView.setTag(cursor.getPosition());
					}
					
					bHandled = true;
				} 
			}
				
			// Fallback for other text views. Private rows show "*****" when masking is on, and
			// column 11 is shown as a percentage, with "0" shown as empty. Example: "40" becomes
			// "40%".
			if (bHandled == false) {
				if (cTextView != null) {
					sCellText = cursor.getString(columnIndex);
					if (bIsPrivate && m_bMaskPrivate) {
						sCellText = "*****";
					} else if (columnIndex == 11) {
						if (sCellText.equals("0") == false)
							sCellText = sCellText + "%";
						else
							sCellText = "";
					}
					
					cTextView.setText(sCellText);
				}
					
				bHandled = true;
			}
			
			return bHandled;
		}
		
		/**
		 * Clearing the cache makes the next binds rescan for each group's first row.
		 */
		public void resetHeaders() {
			if (m_hashHeaders != null)
				m_hashHeaders.clear();
		}
		
		/**
		 * Maps m_lGroupBy to the cursor column that holds the group key: -2 marks gtd status, read
		 * from the last cursor column, and -1 turns headers off. Example: priority grouping (3)
		 * with priority style 2 uses column 12, the priority text; other styles use column 3.
		 */
		public void updateGroupByColumn() {
			if (m_lGroupBy == 2)
				m_iGroupByColumn = 2;
			else if (m_lGroupBy == 1)
				m_iGroupByColumn = 7;
			else if (m_lGroupBy == 3) {
				if (Tasks.getPriorityStyle() == 2)
					m_iGroupByColumn = 12;
				else
					m_iGroupByColumn = 3;
			}
			else if (m_lGroupBy == 4)
				m_iGroupByColumn = 10;
			else if (m_lGroupBy == 5)
				m_iGroupByColumn = Tasks.TASK_JOINED_FULLNAME_COL;
			else if (m_lGroupBy == 6)
				m_iGroupByColumn = 4;
			else if (m_lGroupBy == 7)
				m_iGroupByColumn = -2;
			else if (m_lGroupBy == 8)
				m_iGroupByColumn = 20;
			else
				m_iGroupByColumn = -1;
		}
		
	    /**
	     * Returns the text that identifies a row's group, used both as the cache key and for
	     * comparing rows. Due dates become a weekday plus a short date in UTC, or the no-due-date
	     * label. Gtd states 1 to 5 get fixed labels and any other state "unknown". Empty keys get
	     * the matching no-value label, so such rows form one group.
	     */
	    protected String getGroupBy(Cursor cursor) {
	    	Context cContext = getContext();
	    	
	    	String sGroupBy = null;
	    	if (m_iGroupByColumn == 3)
	    		sGroupBy = Tasks.priorityToString(cContext, cursor.getInt(m_iGroupByColumn));
	    	else if (m_iGroupByColumn == 4) {
	    		long lDateUTC = cursor.getLong(4);
	    		if (lDateUTC > 0) {
	    			sGroupBy = mDueDateFormatUTC.format(lDateUTC);	    		
	    			String sGroupByDOW = mDueDateFormatDOWUTC.format(lDateUTC);
	    			sGroupBy = sGroupByDOW + " " + sGroupBy;	    		
	    		} else {
	    			sGroupBy = TasksListActivity.this.getString(R.string.no_due_date);
	    		}
	    	} else if (m_iGroupByColumn == -2) {
	    		int iState = cursor.getInt(cursor.getColumnCount() - 1);
	    		
	    		switch (iState) {
	    			case 1:
	    				sGroupBy = TasksListActivity.this.getString(R.string.status_overdue);
	    				break;
	    			case 2:
	    				sGroupBy = TasksListActivity.this.getString(R.string.today);
	    				break;
	    			case 3:
	    				sGroupBy = TasksListActivity.this.getString(R.string.Tomorrow);
	    				break;
	    			case 4:
	    				sGroupBy = TasksListActivity.this.getString(R.string.status_active);
	    				break;
	    			case 5:
	    				sGroupBy = TasksListActivity.this.getString(R.string.status_future);
	    				break;
	    			default:
	    				sGroupBy = TasksListActivity.this.getString(R.string.unknown);
	    				break;
	    		}
	    	} else
	    		sGroupBy = cursor.getString(m_iGroupByColumn);
	    	
	    	if (sGroupBy == null || sGroupBy.length() == 0) {
				if (m_iGroupByColumn == 2)
					sGroupBy = getString(R.string.no_category);
				else if (m_iGroupByColumn == 7)
					sGroupBy = getString(R.string.no_location);
				else if (m_iGroupByColumn == 3)
					sGroupBy = getString(R.string.no_priority);
				else if (m_iGroupByColumn == 10)
					sGroupBy = getString(R.string.no_status);
				else if (m_iGroupByColumn == Tasks.TASK_JOINED_FULLNAME_COL)
					sGroupBy = getString(R.string.no_contacts);
				else if (m_iGroupByColumn == 20)
					sGroupBy = getString(R.string.no_project);
	    	}
	    		
	    	return sGroupBy;
	    }
	    
		 protected int getCategoryColor(String sCategory)
		 {
			 getContext().getResources().getColor(R.color.groupby_header);
			 
			 // Defers to the activity's category colors.
			 return TasksListActivity.this.getCategoryColor(sCategory);
		 }
	}
		
	/**
	 * Search opens at launch when the base class asks for it or launchInSearchTasks is 1.
	 */
	protected boolean showSearchOnLaunch() {
		boolean bForceShowSearch = super.showSearchOnLaunch();
		
		if (bForceShowSearch == false)
			bForceShowSearch = (App.getPrefLong("launchInSearchTasks", 0) == 1);
		
		return bForceShowSearch;
	}
	
	/**
	 * Asks for confirmation, then runs rolloverTasks on a background thread behind a progress
	 * dialog. Afterwards the dialog is dismissed and the list requeried on the UI thread. Unlike
	 * autoRolloverTasks, it neither checks nor stores the rollover date.
	 */
	protected void onRollover() {
		AlertDialog.Builder cAlert = new AlertDialog.Builder(getContext());
		cAlert.setTitle(R.string.app_name);
		cAlert.setMessage(R.string.rollover_task_confirmation);
	 
		cAlert.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface cDialog, int iWhich) {
				showGenericProgress(getString(R.string.action_rollover_delay), -1);

				// Do the rollover on another thread so we don't freeze the UI thread.
				new Thread() {
					public void run() {
						Log.d(TAG, "rolloverTasks() thread start");
						if (App.DB != null)
							rolloverTasks(getContext());

						runOnUiThread(new Runnable() {
							public void run() {
								if (m_dlgGenericProgress != null)
									m_dlgGenericProgress.dismiss();
								
								refreshList(false);
							}
						});
						
						Log.d(TAG, "rolloverTasks() thread end");
					}
				}.start();
			}
		});
	  
		cAlert.setNegativeButton(R.string.No, null);
	 
		cAlert.show();	
	}

	@Override
	protected int getViewLayoutId() {
		return R.layout.task_view;
	}
	
	@Override
	protected int getRecordType() {		
		// 3 is the record type also passed to onUserChangedRecord and onUserDeletedRecord in this
		// class.
		return 3;
	}
	
	/**
	 * Loaded in onResume from todayShowOverdue and flipped by onShowOverdue.
	 */
	private boolean m_bShowOverdue = false;
	
	// Show options
	protected SpinnerItem[] m_cShowOptions = null;
	protected int m_iSelectedShowOptionsIndex = 0;
	/**
	 * Built once and cached. The ids are the values stored in taskShowOptions and are not in
	 * display order. Example: "next 30" has id 7 at index 2.
	 */
	protected SpinnerItem[] getShowOptions() {
		if (m_cShowOptions == null) {
			ArrayList<SpinnerItem> arrayShowOptions = new ArrayList<SpinnerItem>();
			arrayShowOptions.add(new SpinnerItem(getString(R.string.option_show_last7), 1));
			arrayShowOptions.add(new SpinnerItem(getString(R.string.option_show_next7), 2));
			arrayShowOptions.add(new SpinnerItem(getString(R.string.option_show_next30), 7));
			arrayShowOptions.add(new SpinnerItem(getString(R.string.option_show_next90), 8));
			arrayShowOptions.add(new SpinnerItem(getString(R.string.option_show_today), 3));
			arrayShowOptions.add(new SpinnerItem(getString(R.string.option_show_active), 6));
			arrayShowOptions.add(new SpinnerItem(getString(R.string.option_show_all), 0));
			m_cShowOptions = new SpinnerItem[arrayShowOptions.size()];
			m_cShowOptions = arrayShowOptions.toArray(m_cShowOptions);
		}
			
		return m_cShowOptions;
	}
	
	/**
	 * Needs getShowOptions to have run first; initializeView does this.
	 */
	protected SpinnerItem getSelectedShowOption() {
		return m_cShowOptions[m_iSelectedShowOptionsIndex];
	}
	
	/**
	 * Does nothing when the id is already stored. Choosing 0 (all) also resets the category filter
	 * to all and taskShowCompleted to 1. The selected index is updated after the rebuild.
	 */
	protected void setShowOption(long lID) {
		long lOldShowOption = App.getPrefLong("taskShowOptions", 0);
		if (lID == lOldShowOption)
			return;
		
		if (lID == 0) {
			// auto set these values so that user don't have to worry about switching them when selecting "All"
			App.setPrefStr("taskCategory", "*");
			App.setPrefLong("taskShowCompleted", 1);
		}
		
		App.setPrefLong("taskShowOptions", lID);
		refreshList(true);
		
		// Find and re-select the correct item
		int iSize = m_cShowOptions.length;
		for (int i = 0; i < iSize; i++)
			if (m_cShowOptions[i].m_lId == lID) {
				m_iSelectedShowOptionsIndex = i;
				break;
			}
	}
	
    protected void showShowOptions() {
		// No item is preselected (-1); the chosen item's id goes to setShowOption.
		showGenericSelection(getShowOptions(), -1, false, new SelectionDlgCallback() {
			public void onResult(ArrayList<Object> arraySelected, boolean[] checkedItems, int which) {
				if (arraySelected != null && arraySelected.size() > 0) {
					SpinnerItem item = (SpinnerItem)arraySelected.get(0);
					setShowOption(item.m_lId);
				}
			}

			public void onCancel() {				
			}
		});
    }
	
    protected Utility.SpinnerItem[] m_cSortOrderOpts = null;
	protected int m_iSelectedSortOrderOptionsIndex = 0;
	/**
	 * Two fixed items whose ids, "ASC" and "DESC", are the values stored in
	 * taskPrimarySortDirection.
	 */
	protected Utility.SpinnerItem[] getSortOrderOptions() {
		if (m_cSortOrderOpts == null) {
			m_cSortOrderOpts = new Utility.SpinnerItem[2];
			m_cSortOrderOpts[0] = new Utility.SpinnerItem(getString(R.string.ascending), "ASC");
			m_cSortOrderOpts[1] = new Utility.SpinnerItem(getString(R.string.descending), "DESC");
		}
		
		return m_cSortOrderOpts;
	}
	
	protected SpinnerItem getSelectedSortOrderOption() {
		return m_cSortOrderOpts[m_iSelectedSortOrderOptionsIndex];
	}

	/**
	 * Returns early when the options are not built, the id is empty, or it equals the stored
	 * direction. Otherwise it stores the direction, rebuilds and updates the selected index.
	 */
	protected void setSortOrderOption(String sID) {
		if (m_cSortOrderOpts == null)
			return;

		if (sID == null || sID.length() == 0)
			return;
		
		String sOldForceSort = App.getPrefStr("taskPrimarySortDirection", "ASC");
		if (sOldForceSort != null && sOldForceSort.equals(sID))
			return;
		
		App.setPrefStr("taskPrimarySortDirection", sID);
		refreshList(true);
		
		// Find and re-select the correct item
		int iSize = m_cSortOrderOpts.length;
		for (int i = 0; i < iSize; i++)
			if (m_cSortOrderOpts[i].m_sId.equals(sID)) {
				m_iSelectedSortOrderOptionsIndex = i;
				break;
			}
	}

    protected void showSortOrderOptions() {
		showGenericSelection(getSortOrderOptions(), -1, false, new SelectionDlgCallback() {
			public void onResult(ArrayList<Object> arraySelected, boolean[] checkedItems, int which) {
				if (arraySelected != null && arraySelected.size() > 0) {
					SpinnerItem item = (SpinnerItem)arraySelected.get(0);
					setSortOrderOption(item.m_sId);
				}
			}

			public void onCancel() {				
			}
		});
    }

	/**
	 * Flips and stores the overdue setting, then rebuilds.
	 */
	protected void onShowOverdue() {
		m_bShowOverdue = !m_bShowOverdue;
		App.setPrefBool("todayShowOverdue", m_bShowOverdue);
		
		refreshList(true);
	}
	
	protected void uncompleteTasksInCategory() {
		// Lists the task categories. A choice that is not cancelled goes to the confirmation step,
		// which first counts the completed tasks.
		ArrayList<ClSqlDatabase.CategoryInfo> arrayCategories = ClSqlDatabase.categoryInfoHashToList(App.DB.getCategoryListMap(getRecordType(), false, false));
		
		GenericOptionList cGenericOptionList = new GenericOptionList(getContext(), null, getDialogTheme());
		ClSqlDatabase.CategoryInfo[] arrayCategoryOptions = new ClSqlDatabase.CategoryInfo[arrayCategories.size()];
		arrayCategoryOptions = arrayCategories.toArray(arrayCategoryOptions);
		cGenericOptionList.updateOptions(arrayCategoryOptions);
	 	cGenericOptionList.setOnDismissListener(new DialogInterface.OnDismissListener() {
	 		public void onDismiss(DialogInterface dialog) {
	 			GenericOptionList cGenericOptionList = (GenericOptionList)dialog;
	 			if (cGenericOptionList.m_bCanceled == false) {
					ClSqlDatabase.CategoryInfo cResult = (ClSqlDatabase.CategoryInfo)cGenericOptionList.m_oResult;
					uncompleteTasksInCategoryPrompt(cResult.m_sName);
	 			}
			}
			});
			
	 	cGenericOptionList.show();
	}
	
	/**
	 * Finds completed tasks in a category, either as their primary category or inside the
	 * ';'-delimited multiCategory list. Example: "Work" matches multiCategory through LIKE
	 * "%;Work;%". A null or empty name, or no database, gives an empty list.
	 */
	protected ArrayList<Long> getTasksInCategory(String sCategory) {
    	ArrayList<Long> arrayIDs = new ArrayList<Long>();
    	
		if (App.DB != null && sCategory != null && sCategory.length() > 0) {
			String sWhere = "(clxcategory=? OR multiCategory LIKE ?) AND completed=?";
			String[] arrayWhereArgs = {sCategory, "%;" + sCategory + ";%", "1"};
	        Cursor cursor = App.DB.getTasks(CL_Tables.Tasks.TASKS_FIELDS_ALL, sWhere, arrayWhereArgs, null);
	        if (cursor != null) {
	    		for (boolean bNext = cursor.moveToFirst(); bNext; bNext = cursor.moveToNext())
	    			arrayIDs.add(cursor.getLong(0));
	    		
	    		cursor.close();
	    		cursor = null;
	        }
		}
	
	    return arrayIDs;
	}
	
	protected void uncompleteTasksInCategoryPrompt(String sCategory) {
		final ArrayList<Long> arrayIDs = getTasksInCategory(sCategory);
		
		// No dialog appears when the category has no completed tasks. Otherwise the count is
		// shown, and OK resets those tasks and rebuilds.
		if (App.DB != null && arrayIDs != null && arrayIDs.size() > 0) {
			AlertDialog.Builder cAlert = new AlertDialog.Builder(getContext());
			cAlert.setTitle(R.string.app_name);
			cAlert.setMessage(Utility.getString(getString(R.string.uncomplete_tasks_by_category_confirmation), Integer.toString(arrayIDs.size())));
		 
			cAlert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface cDialog, int iWhich) {
					uncompleteTasks(arrayIDs);
					refreshList(true);
				}
			});
		  
			cAlert.setNegativeButton(R.string.Cancel, null);
		 
			cAlert.show();	
		}
	}

	/**
	 * Resets every listed task to not completed, 0 percent and the status Tasks.getStatus gives
	 * for 1, all inside one App.DB transaction.
	 */
	protected void uncompleteTasks(ArrayList<Long> arrayIDs) {
		
		ContentValues cValues = new ContentValues();
		if (arrayIDs == null || App.DB == null)
			return;

		cValues.put("completed", 0);
		cValues.put("percentComplete", 0);
		cValues.put("status", Tasks.getStatus(getContext(), 1));
		
		long lID = 0;
		App.DB.beginTransaction();
		for (Iterator<Long> i = arrayIDs.iterator(); i.hasNext(); ) {
			lID = i.next();

			App.DB.updateTask(lID, cValues);
		}
		
		App.DB.endTransaction();		
	}
	
	@Override
	protected ArrayList<String> getTTSForList(int iStartIndex, int iNumRecords) {
		// Builds a separate cursor with the same query as the list, reads from iStartIndex for at
		// most iNumRecords rows, and closes it. Column 4 is passed as the preferred date and
		// column 13 as the fallback.
		if (App.DB == null)
			return null;
		
		ArrayList<String> arrayLines = new ArrayList<String>();
		
		Cursor cursor = buildCursor();
		if (cursor != null) {
			String sEntry = null;
			boolean bNextRecord = cursor.moveToPosition(iStartIndex);
			int iCount = 0;
			while (bNextRecord && iCount < iNumRecords) {
				sEntry = cursor.getString(1);
				long lDate = cursor.getLong(4);
				long lStartDate2 = cursor.getLong(13);
				
				sEntry = getTTSForEntry(getContext(), sEntry, lStartDate2, lDate);  
						
				arrayLines.add(sEntry);
				iCount++;
				bNextRecord = cursor.moveToNext();
			}
			cursor.close();
		}
		
		return arrayLines;
	}
	
	/**
	 * Produces the spoken text "subject, date". lStartDate is used unless it is 0, then
	 * lStartTimestamp. Both formats work in UTC, and the year is left out for dates in the current
	 * year. A null subject becomes empty, and with no date only the subject is returned.
	 */
	public static final String getTTSForEntry(Context cContext, String sSubject, long lStartTimestamp, long lStartDate) {
		ClxSimpleDateFormat cDateFormat = null;
		ClxSimpleDateFormat cYearFormat = null;
		Calendar cCalNow = Calendar.getInstance();
	
		// Times in the DB for tasks are UTC
		cDateFormat = ClxSimpleDateFormat.getLongDateFormat(cContext);
		cYearFormat = ClxSimpleDateFormat.getLongDateNoYearFormat(cContext);
		
		Calendar cCalDate = Calendar.getInstance();
		cCalDate.setTimeZone(TimeZone.getTimeZone("UTC"));
		cDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		cYearFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		String sEntry = (sSubject == null) ? "" : sSubject;
		
		long lDate = lStartDate;
		if (lDate == 0)
			lDate = lStartTimestamp;
		
		if (lDate != 0)	{
			if (sEntry.length() > 0) {sEntry += ", ";}
			
			cCalDate.setTimeInMillis(lDate);
			
			if (cCalDate.get(Calendar.YEAR) == cCalNow.get(Calendar.YEAR))
				sEntry += cYearFormat.format(lDate);
			else 
				sEntry += cDateFormat.format(lDate);
		}	
						
		return sEntry;
	}
	
	@Override
	protected void loadCategoryFilter() {
		// Task filters are kept in taskCategory, and the all-categories name is stored as "*".
		m_sCategoryFilter = App.getPrefStr("taskCategory", "*");
		if (isCategoryNameAllCategories(m_sCategoryFilter))
			m_sCategoryFilter = "*";
	}
	
	/**
	 * Returns column 6 of the task, or null when the task or the database is missing.
	 */
	@Override
	protected String getNote(long id) {
		String sNote = null;
		if (App.DB != null) {
			Cursor cursor = App.DB.getTask(id);
			if (cursor != null) {
				if (cursor.moveToFirst())
					sNote = cursor.getString(6);
				
				cursor.close();
			}
		}
		
		return sNote;
	}
	
	protected void onCategoryViewClick(int iPosition) {
		showCategoryAddEditDeleteDialog(iPosition);
	}

	// Offers category editing and toggling completion from a single tap zone
	protected void onCategoryCompletionViewClick(int iPosition) {
		// The completion state is read when the menu opens, and option 2 applies its opposite;
		// option 1 opens the category dialog.
		final int iCursorPosition = iPosition;
		final boolean bIsCompleted = isCompleted(iPosition);

		ArrayList<GenericOption> arrayOptions = new ArrayList<GenericOption>();
		SelectionDlgCallback cCallback = new SelectionDlgCallback() {
			public void onResult(ArrayList<Object> arraySelected, boolean[] checkedItems, int which) {
				if (arraySelected != null && arraySelected.size() > 0) {
					GenericOptionList.GenericOption cOption = (GenericOptionList.GenericOption)arraySelected.get(0);
					if (cOption != null) {
						if (cOption.m_lID == 1L)  {
							showCategoryAddEditDeleteDialog(iCursorPosition);
						} else if (cOption.m_lID == 2L) {
							onComplete(iCursorPosition, !bIsCompleted);
						}
					}
				}
			}

			public void onCancel() {				
			}
		};
		
		arrayOptions.add(new GenericOption(1, getString(R.string.categories), R.drawable.menu_category));
		
		if (bIsCompleted)
			arrayOptions.add(new GenericOption(2, getString(R.string.action_uncomplete), R.drawable.menu_complete));
		else 
			arrayOptions.add(new GenericOption(2, getString(R.string.action_complete), R.drawable.menu_complete));

		showGenericSelection(arrayOptions, -1, false, cCallback, null);
	}

	@Override
	protected int getMenuId() {
		return R.menu.mainmenu;
	}
	
	@Override
	protected void createTabletModeActivities() {
		// The panel activities are created directly as objects and then attached by
		// updateTabletModeActivities.
		m_cViewActivity = new TaskViewActivity();
		m_cEditActivity = new TaskActivity();
		
		updateTabletModeActivities();
	}
	
	/**
	 * Returns incomplete tasks that have a location, set coordinates and dates touching the range,
	 * each labelled with its due date; returns null when the database is closed. Nonzero bounds
	 * are first normalized with verifyUntimedDateInUTC.
	 */
	public static ArrayList<PlacesEntry> getNearbyTasks(Context cContext, long lStartDate, long lEndDate) {
		if (App.DB == null) {
			Log.d(TAG, "getNearbyTasks() failed, invalid DB");
			return null;
		}

		ArrayList<PlacesEntry> arrayOutput = new ArrayList<PlacesEntry>();		
		ClxSimpleDateFormat cDueDate = ClxSimpleDateFormat.getShortDateFormat(cContext);
		
		ArrayList<String> arrayWhereArgs = new ArrayList<String>();
		String sWhere = "(length(location)>0) AND (";
		
		if (lStartDate != 0)
			lStartDate = Utility.verifyUntimedDateInUTC(lStartDate);
		if (lEndDate != 0)
			lEndDate = Utility.verifyUntimedDateInUTC(lEndDate);
		
		// DB stores UTC dates for all tasks
		sWhere += "(startDate2=? AND startTimestamp=?) OR ";
		sWhere += "(startDate2>=? AND startDate2<=?) OR ";
		sWhere += "(startTimestamp>=? AND startTimestamp<=?) OR "; 
		
		// Allow records where the date range overlaps the start day
		sWhere += "(startDate2!=? AND startTimestamp!=? AND startDate2<=? AND startTimestamp>=?) OR ";

		// Allow records where the date range overlaps the end day
		sWhere += "(startDate2!=? AND startTimestamp!=? AND startDate2<=? AND startTimestamp>=?) OR ";

		// Allow records where the date range lies within the range
		sWhere += "(startDate2!=? AND startTimestamp!=? AND startDate2>=? AND startTimestamp<=?)";
		sWhere += ")";
		
		// Only include non-complete tasks
		sWhere += " AND (completed=?)";

		// The 19 arguments follow the placeholders in order: two zeros for the undated test, start
		// and end for each of the two range tests, then three groups of two zeros plus a pair of
		// bounds for the overlap tests, and 0 for completed.
		arrayWhereArgs.add(Long.toString(0));
		arrayWhereArgs.add(Long.toString(0));
		
		arrayWhereArgs.add(Long.toString(lStartDate));
		arrayWhereArgs.add(Long.toString(lEndDate));

		arrayWhereArgs.add(Long.toString(lStartDate));
		arrayWhereArgs.add(Long.toString(lEndDate));

		arrayWhereArgs.add(Long.toString(0));
		arrayWhereArgs.add(Long.toString(0));

		arrayWhereArgs.add(Long.toString(lStartDate));
		arrayWhereArgs.add(Long.toString(lStartDate));
		
		arrayWhereArgs.add(Long.toString(0));
		arrayWhereArgs.add(Long.toString(0));

		arrayWhereArgs.add(Long.toString(lEndDate));
		arrayWhereArgs.add(Long.toString(lEndDate));

		arrayWhereArgs.add(Long.toString(0));
		arrayWhereArgs.add(Long.toString(0));

		arrayWhereArgs.add(Long.toString(lStartDate));
		arrayWhereArgs.add(Long.toString(lEndDate));

		arrayWhereArgs.add(Long.toString(0));
		
		Cursor cursor = App.DB.getTasks(Tasks.TASKS_FIELDS_ALL, sWhere, arrayWhereArgs.toArray(new String[arrayWhereArgs.size()]), null);
		if (cursor != null) {
			for (boolean bNext = cursor.moveToFirst(); bNext; bNext = cursor.moveToNext()) {
				String sName = cursor.getString(1);
				String sFormattedAddress = cursor.getString(7);
				double dblLatitude = cursor.getDouble(29);
				double dblLongitude = cursor.getDouble(28);
				// The due date falls back to column 13 and is shown as Today, Tomorrow or a short
				// date. Example: a task due tomorrow is named "Subject (Tomorrow)".
				long lDueDate = cursor.getLong(4);
				if (lDueDate == 0)
					lDueDate = cursor.getLong(13);
				
				String sDueDate = "";
				if (lDueDate != 0) {
					if (App.isToday(lDueDate, true))
						sDueDate = cContext.getString(R.string.Today);
					else if (App.isTomorrow(lDueDate, true))
						sDueDate = cContext.getString(R.string.Tomorrow);
					else
						sDueDate = cDueDate.format(lDueDate);				
				}
				
				if (sName == null)
					sName = "";
				if (sDueDate != null && sDueDate.length() > 0)
					sName = sName + " (" + sDueDate + ")";
				
				// Rows without set coordinates are left out of the map list.
				if (CL_Tables.isLatLongSet(dblLatitude, dblLongitude)) {
					PlacesEntry cEntry = new PlacesEntry();
					cEntry.DetailName = sName;
					cEntry.DetailFormattedAddress = sFormattedAddress;
					cEntry.DetailLatitude = dblLatitude;
					cEntry.DetailLongitude = dblLongitude;
					arrayOutput.add(cEntry);
				}
			}
			
			cursor.close();
		}
		
		return arrayOutput;
	}
	
	public static Intent getLaunchIntent(Context cContext) {
		Intent cIntent = null;
		// When App.isPlanPlus is true, TasksListActivityPlanPlus is launched instead.
		if (App.isPlanPlus(cContext))
			cIntent = new Intent(cContext, TasksListActivityPlanPlus.class);
		else
			cIntent = new Intent(cContext, TasksListActivity.class);
		
		return cIntent;
	}
	
	@Override
	protected GenericOption[] getMultiSelectMenuOptions() {
		// Seven fixed options, so the array is never null. Ids 100 to 103 are handled in this
		// class, and ids 1 to 3 are left to super.onMultiSelectMenuOption.
		ArrayList<GenericOption> arrayOptions = new ArrayList<GenericOption>();
		arrayOptions.add(new GenericOption(MULTISELECT_COMPLETE, getString(R.string.action_complete), R.drawable.menu_complete));
		arrayOptions.add(new GenericOption(MULTISELECT_UNCOMPLETE, getString(R.string.action_uncomplete), R.drawable.menu_complete));
		arrayOptions.add(new GenericOption(MULTISELECT_SET_DUEDATE, getString(R.string.action_set_duedate), R.drawable.menu_edit));
		arrayOptions.add(new GenericOption(MULTISELECT_SET_PRIORITY, getString(R.string.action_set_priority), R.drawable.menu_edit));
		arrayOptions.add(new GenericOption(1, getString(R.string.Delete), R.drawable.menu_delete));	
		arrayOptions.add(new GenericOption(2, getString(R.string.AddCategory), R.drawable.menu_category));
		arrayOptions.add(new GenericOption(3, getString(R.string.set_category), R.drawable.menu_category));
		
		GenericOption[] arrayOptionsA = null;
		int iSize = arrayOptions.size();
		if (iSize > 0) {
			arrayOptionsA = new GenericOption[iSize];
			arrayOptionsA = arrayOptions.toArray(arrayOptionsA);
		}
		
		return arrayOptionsA;
	}
	
	@Override
	protected void onMultiSelectMenuOption(long lOption, ArrayList<Object> arrayRecordIds) {
		super.onMultiSelectMenuOption(lOption, arrayRecordIds);
		
		// super runs first for every option; complete and uncomplete share one method that reads
		// the option id.
		switch ((int)lOption) {
			case MULTISELECT_COMPLETE: {
				onMultiSelectComplete(arrayRecordIds, (int)lOption);
				break;
			} case MULTISELECT_UNCOMPLETE: {
				onMultiSelectComplete(arrayRecordIds, (int)lOption);
				break;
			} case MULTISELECT_SET_DUEDATE: {
				onMultiSelectSetDueDate(arrayRecordIds);
				break;
			} case MULTISELECT_SET_PRIORITY: {
				onMultiSelectSetPriority(arrayRecordIds);
				break;
			}
		}
	}

	@Override
	protected void onMultiSelectAddCategory(String sCategory, ArrayList<Object> arrayRecordIds, int iMultiSelectOption) {
		if (App.DB == null)
			return;

		Log.d(TAG, "onMultiSelectAddCategory(" + sCategory + ")");
		
		ArrayList<Long> arrayRecordIdsLong = arrayObjectToLong(arrayRecordIds);
		App.DB.beginTransaction();
		for (Iterator<Long> i = arrayRecordIdsLong.iterator(); i.hasNext(); ) {
			long lRecordID = i.next();
			// The last argument is true for option 3 (set category) and false for option 2 (add
			// category).
			App.DB.addCategoryToTask(sCategory, lRecordID, (iMultiSelectOption == 3));
		}
		
		App.DB.endTransaction();
		
		enableMultiSelectMode(false);
	}
	
	@Override
	protected void onMultiSelectDeleteConfirmed(ArrayList<Object> arrayRecordIds) {
		if (App.DB == null)
			return;
		
		Log.d(TAG, "onMultiSelectDeleteConfirmed()");
		
		ArrayList<Long> arrayRecordIdsLong = arrayObjectToLong(arrayRecordIds);
		// Each task is deleted one at a time through App.deleteTask, outside a transaction.
		for (Iterator<Long> i = arrayRecordIdsLong.iterator(); i.hasNext(); ) {
			long lRecordID = i.next();
			App.deleteTask(lRecordID, getContext());
		}
		
		enableMultiSelectMode(false);
		refreshList();
	}
	
	protected void onMultiSelectComplete(final ArrayList<Object> arrayRecordIds, final int iMultiSelectOption) {
		Log.d(TAG, "onMultiSelectComplete()");
		
		if (arrayRecordIds == null || arrayRecordIds.size() == 0)
			return;
		
		// A single record skips the confirmation and goes through onComplete by id, which writes
		// only if the state differs. More records ask first, with the count in the message.
		if (arrayRecordIds.size() == 1) {
			onComplete(((Long)arrayRecordIds.get(0)).longValue(), iMultiSelectOption == MULTISELECT_COMPLETE); 
			enableMultiSelectMode(false);
			refreshList();
			return;
		}
		
		AlertDialog.Builder cAlert = new AlertDialog.Builder(getContext());
		cAlert.setTitle(R.string.app_name);
		cAlert.setMessage(Utility.getString(getString((iMultiSelectOption == MULTISELECT_COMPLETE) ?
				R.string.complete_records_confirmation : R.string.uncomplete_records_confirmation), Integer.toString(arrayRecordIds.size())));
	 
		cAlert.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface cDialog, int iWhich) {
				onMultiSelectCompleteConfirmed(arrayRecordIds, iMultiSelectOption);
			}
		});
	  
		cAlert.setNegativeButton(R.string.No, null);
	 
		cAlert.show();	
	}

	protected void onMultiSelectCompleteConfirmed(ArrayList<Object> arrayRecordIds, final int iMultiSelectOption) {
		if (App.DB == null)
			return;
		
		if (arrayRecordIds == null || arrayRecordIds.size() == 0)
			return;
		
		Log.d(TAG, "onMultiSelectCompleteConfirmed()");

		ArrayList<Long> arrayRecordIdsLong = arrayObjectToLong(arrayRecordIds);
		// Every record is written inside one transaction, whatever its current state.
		App.DB.beginTransaction();
		for (Iterator<Long> i = arrayRecordIdsLong.iterator(); i.hasNext(); ) {
			long lRecordID = i.next();
			
			App.completeTask(getContext(), lRecordID, (iMultiSelectOption == MULTISELECT_COMPLETE));
		}
		
		App.DB.endTransaction();
		
		enableMultiSelectMode(false);
		refreshList();
	}

	protected void onMultiSelectSetDueDate(final ArrayList<Object> arrayRecordIds) {
		// Show a date picker for the user to choose the new due date.
		ClxDatePickerDialog cDatePickerDialog = new ClxDatePickerDialog(getContext(), m_iThemeID);
		Calendar cal = Calendar.getInstance();
        // The picker starts on today's date; a year of 0 is treated as no choice.
        cDatePickerDialog.setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener() {
			public void onDateSelected(int iYear, int iMonth, int iDay) {
				if (iYear != 0) {
					onMultiSelectSetDueDate(arrayRecordIds, CL_Tables.Tasks.getUntimedDate(iYear, iMonth, iDay));
				}
			}
		});

        cDatePickerDialog.setSelectedDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        cDatePickerDialog.show();
	}
	
	protected void onMultiSelectSetDueDate(ArrayList<Object> arrayRecordIds, long lNewDate) {
		if (App.DB == null)
			return;
		
		if (arrayRecordIds == null || arrayRecordIds.size() == 0)
			return;
		
		Log.d(TAG, "onMultiSelectSetdueDate()");

		ContentValues cValues = new ContentValues();
		long lTimeStamp = System.currentTimeMillis();
        // The new date's day, read in UTC, is placed at 12:00 in a local calendar and used as the
        // new start of any recurrence rule.
        Calendar cNewDateCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Calendar cNowForRecurrenceCal = Calendar.getInstance();
        cNewDateCal.setTimeInMillis(lNewDate);
        cNowForRecurrenceCal.set(Calendar.YEAR, cNewDateCal.get(Calendar.YEAR));
        cNowForRecurrenceCal.set(Calendar.MONTH, cNewDateCal.get(Calendar.MONTH));
        cNowForRecurrenceCal.set(Calendar.DAY_OF_MONTH, cNewDateCal.get(Calendar.DAY_OF_MONTH));
        cNowForRecurrenceCal.set(Calendar.HOUR_OF_DAY, 12);
        cNowForRecurrenceCal.set(Calendar.MINUTE, 0);
        cNowForRecurrenceCal.set(Calendar.SECOND, 0);
        cNowForRecurrenceCal.set(Calendar.MILLISECOND, 0);
        
        ArrayList<Long> arrayRecordIdsLong = arrayObjectToLong(arrayRecordIds);
		long lRecordID = 0;
		App.DB.beginTransaction();
		String sRecurrenceRule = null;
		long lStartDate2 = 0;
		for (Iterator<Long> i = arrayRecordIdsLong.iterator(); i.hasNext(); ) {
			lRecordID = i.next();

			cValues.clear();
			Cursor cursor = App.DB.getTask(lRecordID);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					lStartDate2 = cursor.getLong(13);
					sRecurrenceRule = cursor.getString(21);
				}
				
				cursor.close();
				cursor = null;
			}
			
			// A start date later than the new due date is pulled back to it; earlier ones are
			// kept.
			if (lStartDate2 != 0 && lStartDate2 > lNewDate) {
				cValues.put("startDate2", lNewDate);
				lStartDate2 = lNewDate;
			}
			
			if (sRecurrenceRule != null && sRecurrenceRule.trim().length() > 0) {
				RecurringHelper cRecurring = new RecurringHelper(sRecurrenceRule, cNowForRecurrenceCal.getTimeInMillis());
				cRecurring.changeStartDate(cNowForRecurrenceCal.getTimeInMillis());
				String sRecurring = cRecurring.toRRule();
				cValues.put("rrule", sRecurring);
			}
			
			// Every selected task gets the new due date and the same modifiedHH stamp.
			cValues.put("modifiedHH", lTimeStamp);
			cValues.put("startTimestamp", lNewDate);
			App.DB.updateTask(lRecordID, cValues);
		}
		
		
		App.DB.endTransaction();
		
		enableMultiSelectMode(false);
		refreshList();
	}
	
	protected void onMultiSelectSetPriority(final ArrayList<Object> arrayRecordIds) {
		if (App.DB == null)
			return;
		
		if (arrayRecordIds == null || arrayRecordIds.size() == 0)
			return;
		
		// The choices come from TaskActivity for the current priority style.
		long lPriorityStyle = Tasks.getPriorityStyle(); 
		ArrayList<TaskActivity.PriorityString> arrayPriorityStrings = TaskActivity.getPriorityStrings(getContext(), lPriorityStyle);
		showGenericSelection(arrayPriorityStrings.toArray(new TaskActivity.PriorityString[arrayPriorityStrings.size()]), -1, false, new SelectionDlgCallback() {
			public void onResult(ArrayList<Object> arraySelected, boolean[] checkedItems, int which) {
				if (arraySelected != null && arraySelected.size() > 0) {
					TaskActivity.PriorityString cPriorityString = (TaskActivity.PriorityString)arraySelected.get(0);
					if (cPriorityString != null)
						onMultiSelectSetPriority(arrayRecordIds, cPriorityString);
				}
			}

			public void onCancel() {
			}
		});
	}

	protected void onMultiSelectSetPriority(ArrayList<Object> arrayRecordIds, TaskActivity.PriorityString cPriorityString) {
		if (App.DB == null)
			return;
		
		if (arrayRecordIds == null || arrayRecordIds.size() == 0)
			return;
		
		Log.d(TAG, "onMultiSelectSetPriority()");

		ContentValues cValues = new ContentValues();
		long lPriorityStyle = Tasks.getPriorityStyle();
		
		// In style 2, an ID of PRIORITYSTRING_ID_EDITLIST opens the priority string list instead, and nothing is written.
		if (lPriorityStyle == 2) {
			if (cPriorityString.ID == TaskActivity.PRIORITYSTRING_ID_EDITLIST) {
				Intent cIntent = new Intent(getContext(), PriorityStringList.class);
				startActivityForResult(cIntent, TaskActivity.ACTIVITY_PRIORITYSTRINGS);
				return;
			}
		}
		
		// The same values go to every record: the chosen ID as priority and, as priorityString,
		// the chosen Name in style 2 or the text from priorityToString otherwise.
		cValues.put("priority", cPriorityString.ID);
		if (lPriorityStyle == 2)
			cValues.put("priorityString", cPriorityString.Name);
		else {
			String sPriorityString = Tasks.priorityToString(getContext(), (int)cPriorityString.ID);
			cValues.put("priorityString", sPriorityString);
		}
		cValues.put("modifiedHH", System.currentTimeMillis());
				
		ArrayList<Long> arrayRecordIdsLong = arrayObjectToLong(arrayRecordIds);
		App.DB.beginTransaction();
		for (Iterator<Long> i = arrayRecordIdsLong.iterator(); i.hasNext(); ) {
			long lRecordID = i.next();
			App.DB.updateTask(lRecordID, cValues);
		}
		
		App.DB.endTransaction();
		
		enableMultiSelectMode(false);
		refreshList();
	}
	
	/**
	 * Opens a map for the row's column 7 address; nothing happens when it is empty.
	 */
	@Override
	protected void onSwipeMap(int iPosition) {
		String sFormattedAddress = null;
		Cursor cursor = getCursor();
		if (cursor != null && cursor.moveToPosition(iPosition)) {
			sFormattedAddress = cursor.getString(7);
		}
		
		if (sFormattedAddress != null && sFormattedAddress.length() > 0) {
			launchMap(sFormattedAddress);
		}
	}
	
	/**
	 * Returns empty text when no context row is set or the cursor cannot reach it.
	 */
	protected String getContextMenuSelectionName() {
		String sName = "";
		Cursor cursor = getCursor();
		if (m_iContextRecordPosition >= 0 && cursor != null && cursor.moveToPosition(m_iContextRecordPosition))
			sName = getRecordName(cursor);

		return sName;
	}
	
	/**
	 * Column 1 is the name; private rows show "*****" when masking is on.
	 */
	protected String getRecordName(Cursor cursor) {
		String sName = cursor.getString(1);
		
		if (m_bMaskPrivate && cursor.getInt(14) == 1)
			sName = "*****";
		
		return sName;
	}
	
	/**
	 * Fills coordinates for tasks that have a location but none set, using the first
	 * PlacesAutocomplete result, filled from its terms or else from getDetails. A lookup that
	 * yields no coordinates marks the task with LATLONG_INVALID, so getFillTaskLocationInfoCursor
	 * stops returning it. The callback can stop the loop by returning false from onProgress, and
	 * onComplete always gets the last answer.
	 */
	protected static void fillTaskLocationInfo(Context cContext, BaseActivity.FillLocationCallback cCallback) {
		if (App.DB == null) {
			Log.d(TAG, "fillTaskLocationInfo() failed, DB not available");
			return;
		}
		
		Log.d(TAG, "fillTaskLocationInfo() START");
        Cursor cursor = null;
        ContentValues cValues = new ContentValues();
        boolean bContinue = true;
    	try {
            cursor = getFillTaskLocationInfoCursor();
            if (cursor != null) {
	            boolean bMore = cursor.moveToFirst();
	            String sLocation = null;
	            double dblLatitude = 0;
	            double dblLongitude = 0;
	            long lID = 0;
	            int iProgress = 0;
	            int iMaxProgress = cursor.getCount();
	            bContinue = true;
	            while(bMore) {
	            	iProgress++;
	            	if (cCallback != null)
	            		bContinue = cCallback.onProgress(iProgress, iMaxProgress);
	            	if (bContinue == false)
	            		break;
	            	
	            	Log.d(TAG, "fillTaskLocationInfo() " + iProgress + " of " + iMaxProgress);
	            	
	            	lID = cursor.getLong(0);
	            	sLocation = cursor.getString(7);
	            	dblLatitude = cursor.getDouble(29);
	            	dblLongitude = cursor.getDouble(28);
	            	
	            	// Only rows whose latitude and longitude are both still LATLONG_NOT_SET are
	            	// looked up.
	            	if (sLocation != null && sLocation.length() > 0 && (dblLongitude == CL_Tables.LATLONG_NOT_SET && dblLatitude == CL_Tables.LATLONG_NOT_SET)) {
	            		boolean bFilled = false;
	            		ArrayList<PlacesEntry> arrayPlacesResults = PlacesAutocomplete.getAutocomplete(cContext, sLocation);
	            		if (arrayPlacesResults != null && arrayPlacesResults.size() > 0) {
	            			PlacesEntry cPlacesEntry = arrayPlacesResults.get(0);
	            			cPlacesEntry.fillDetailsFromTerms(1);
	            			if (cPlacesEntry.DetailLongitude == 0 && cPlacesEntry.DetailLatitude == 0)
	            				cPlacesEntry.getDetails(cContext);
	            			
	            			if (cPlacesEntry.DetailLongitude != 0 || cPlacesEntry.DetailLatitude != 0) { 
	                			cValues.clear();
	                			cValues.put("locLong", cPlacesEntry.DetailLongitude);
	                			cValues.put("locLat", cPlacesEntry.DetailLatitude);
	                			App.DB.updateTask(lID, cValues);
	                			bFilled = true;
	            			} else {
	                			Log.d(TAG, "fillTaskLocationInfo() unable to fill gps location for address: " + sLocation);
	            			}
	            		} else {
	            			Log.d(TAG, "fillTaskLocationInfo() unable to fill location for address: " + sLocation);
	            		}
	            		
	            		if (bFilled == false) {
	            			// Mark the entry as invalid so we don't retry it every time
	            			cValues.clear();
	            			cValues.put("locLat", CL_Tables.LATLONG_INVALID);
	            			cValues.put("locLong", CL_Tables.LATLONG_INVALID);
	            			App.DB.updateTask(lID, cValues);
	            		}
	                }
	
	            	bMore = cursor.moveToNext(); 
	            }
	            
	            cursor.close();
	            cursor = null;
            }
    	} catch(Exception ex) {
			Log.e(TAG, "fillTaskLocationInfo()", ex);
	    	// On failure, the cursor is closed here and onComplete still runs.
	    	if (cursor != null)
	    		cursor.close();
    	}
        
		Log.d(TAG, "fillTaskLocationInfo() END");
		if (cCallback != null)
			cCallback.onComplete(bContinue);
	}

	/**
	 * Selects tasks with a location whose coordinates both equal LATLONG_NOT_SET, so filled rows
	 * and rows marked invalid are excluded.
	 */
	protected static Cursor getFillTaskLocationInfoCursor() {
		if (App.DB == null) {
			Log.d(TAG, "getFillTaskLocationInfoCursor() failed, invalid DB");
			return null;
		}

		ArrayList<String> arrayWhereArgs = new ArrayList<String>();
		String sWhere = "(length(location)>0 AND locLat==? AND locLong==?)";
		arrayWhereArgs.add(Double.toString(CL_Tables.LATLONG_NOT_SET));
		arrayWhereArgs.add(Double.toString(CL_Tables.LATLONG_NOT_SET));
		Cursor cursor = App.DB.getTasks(CL_Tables.Tasks.TASKS_FIELDS_ALL, sWhere, arrayWhereArgs.toArray(new String[arrayWhereArgs.size()]), null);

		return cursor;
	}
    
    /**
     * Supplies the base check with one cursor of tasks that lack coordinates, the filler above,
     * the shared nearby-range options from EventsListActivity, and a handler that maps the tasks
     * for the chosen range.
     */
    private boolean checkAndPromptForLocationInfo() {
		return checkAndPromptForLocationInfo(new BaseActivity.CheckAndPromptForLocationFillCallback() {
			public int getCursorCount() {
				return 1;
			}
			public Cursor getCursor(int iCursor) {
				return TasksListActivity.getFillTaskLocationInfoCursor();
			}
			public void onShowMap(long lDateDayStart) {
				EventsListActivity.getMapNearbyOptionRange(TasksListActivity.this.getContext(), lDateDayStart, new EventsListActivity.MapNearbyGetOptionRangeCallback() {
					public void onResults(boolean bSelected, final long lLocalMin, final long lLocalMax) {
						onShowMapNearby(lLocalMin, lLocalMax);
					}
				});						
			}
			public void fillLocationInfo(BaseActivity.FillLocationCallback callback) {
				TasksListActivity.fillTaskLocationInfo(TasksListActivity.this.getContext(), callback);
			}
			public ArrayList<GenericOption> getOptions() {
				return EventsListActivity.getMapNearbyOptions(TasksListActivity.this.getContext());
			}
		});
    }

	/**
	 * Without location permission, it requests permission and passes itself as the follow-up, so
	 * the check runs again through this same test.
	 */
	protected void onMapNearby() {
		// If we do not currently have permissions for this then request them and then call us.
		if (hasPermission(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}) == false) {
			requestPermission(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, new Runnable() {
				public void run() {
					onMapNearby();
				}
			});
		} else {
			checkAndPromptForLocationInfo();
		}
	}
	
	protected void onShowMapNearby(long lLocalMin, long lLocalMax) {
		// Shows a toast when no task in the range has coordinates; otherwise shows the map.
		ArrayList<PlacesEntry> arrayPlacesEntry = getNearbyTasks(getContext(), lLocalMin, lLocalMax);
		if (arrayPlacesEntry == null || arrayPlacesEntry.size() == 0)
			Toast.makeText(getContext(), getString(R.string.no_nearby_records_today), Toast.LENGTH_SHORT).show();
		else
			showMapLocations(arrayPlacesEntry);
    }

	@Override
	protected int getVoiceCommandAppID() {
		return VoiceCommand.APP_DEJATASKS;		
	}
}
