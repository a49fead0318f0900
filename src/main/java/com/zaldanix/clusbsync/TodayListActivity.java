/*
 * Shows one combined list of the day's events, tasks and contacts, and lets the user view, edit,
 * add, complete, categorize, delete, map and hear those records read aloud. onResume posts a
 * rebuild of the internal table, and its completion handler calls buildTodayList, which loads
 * records through Record.getTodayList into the inner RecordAdapter. Every later change goes
 * through refreshList, which rebuilds the list, resets the section headers and notifies the view.
 * Each record's type code (1 contact, 2 event, 3 task) decides which phone activity is launched.
 * In tablet mode it instead decides, through m_iTabletRecordType and m_lViewRecordId, which
 * embedded view or edit screen fills the right pane. Show, sort, overdue, completed and category
 * choices are stored as App preferences, and each change is followed by a refresh.
 */
package com.zaldanix.clusbsync;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldanix.clusbsync.GenericOptionList.GenericOption;
import com.zaldanix.clusbsync.PlacesAutocomplete.PlacesEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

public class TodayListActivity extends BaseListActivity
{
	private static final String	TAG = "TodayListActivity";
	/**
	 * Created in onCreate before initializeView attaches it. initializeView can run again on a
	 * display size change and reattaches this same instance, so the loaded data survives the
	 * rebuild.
	 */
	private RecordAdapter		m_adapter = null;
	
	/**
	 * True when the todayFutureDays preference is above zero. getView then puts each event's
	 * relative date in front of its time.
	 */
	private boolean				m_bShowDate = false;
	/**
	 * Mirrors the todayShowOverdue preference, which onResume reads with a default of 1 (shown)
	 * and onShowOverdue flips. Within this class it only sets the check mark on the overdue menu
	 * item.
	 */
	private boolean				m_bShowOverdue = false;
	/**
	 * Read in onResume from taskCombineTapZoneCategoryCompletion. When true, a tap on the category
	 * strip or on a task's completion box area opens one combined dialog instead of acting
	 * separately.
	 */
	private boolean				m_bCombineTapZoneCategoryCompletion = true;
	
	// Set to true if the TTS started before the list was built.  When the list is done
	// we will start from the beginning of the list.
	private boolean				m_bTTSOnLoad = false;

	/**
	 * Embedded screen instances used only in tablet mode. onCreate creates them and copies the
	 * theme into each; getViewActivity and getEditActivity pick one by m_iTabletRecordType. They
	 * stay null on phones.
	 */
	protected TaskViewActivity m_cTaskViewActivity;
	protected TaskActivity m_cTaskEditActivity;
	protected EventViewActivity m_cEventViewActivity;
	protected EventActivity m_cEventEditActivity;
	protected ContactViewActivity m_cContactViewActivity;
	protected ContactEditActivity m_cContactEditActivity;
	/**
	 * Show-range spinner. It is also opened from the menu by item_menu_show, and
	 * adjustAlternateContextMenu reads it for its label.
	 */
	protected Spinner m_spShow;

	// Record types: 1 = contact, 2 = event, 3 = task
	@Override
	protected BaseViewActivity getViewActivity()
	{
		// For a type other than 1, 2 or 3 the field is left unchanged, so the previous choice, or
		// the field's initial value, is returned.
		if(m_iTabletRecordType == 2)
			m_cViewActivity = m_cEventViewActivity;
		else if(m_iTabletRecordType == 3)
			m_cViewActivity = m_cTaskViewActivity;
		else if(m_iTabletRecordType == 1)
			m_cViewActivity = m_cContactViewActivity;
		
		return m_cViewActivity;
	}
	
	@Override
	protected BaseEditActivity getEditActivity()
	{
		// Same selection as getViewActivity, but for edit screens. An unknown type leaves
		// m_cEditActivity unchanged.
		if(m_iTabletRecordType == 2)
			m_cEditActivity = m_cEventEditActivity;
		else if(m_iTabletRecordType == 3)
			m_cEditActivity = m_cTaskEditActivity;
		else if(m_iTabletRecordType == 1)
			m_cEditActivity = m_cContactEditActivity;
		
		return m_cEditActivity;
	}
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// The right pane hosts these screens inside this activity, so each one gets the list's
		// theme ID before any of them is shown.
		if(isTabletMode())
		{
			m_cTaskViewActivity = new TaskViewActivity();
			m_cTaskEditActivity = new TaskActivity();
			
			m_cEventViewActivity = new EventViewActivity();
			m_cEventEditActivity = new EventActivity();
			
			m_cContactViewActivity = new ContactViewActivity();
			m_cContactEditActivity = new ContactEditActivity();
			
			m_cTaskViewActivity.m_iThemeID = m_iThemeID;
			m_cTaskEditActivity.m_iThemeID = m_iThemeID;

			m_cEventViewActivity.m_iThemeID = m_iThemeID;
			m_cEventEditActivity.m_iThemeID = m_iThemeID;

			m_cContactViewActivity.m_iThemeID = m_iThemeID;
			m_cContactEditActivity.m_iThemeID = m_iThemeID;
		}
		
        // Must come before initializeView calls setContentView, because the platform accepts
        // window features only before content is added.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        // Built before the initialize check so the adapter exists on both paths, including the
        // encryption prompt path, which also calls initializeView.
        m_adapter = new RecordAdapter( this );

	    // When App.initialize fails, the screen either still builds its view and asks for the
	    // encryption password, or closes with a storage error toast. Only the success path below
	    // sets the context menu ID, the search key mode and the automatic task rollover.
	    if(App.initialize( this ) == false)
	    {
	    	if(ClSqlDatabase.useEncryption(getContext()))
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
		}
	    else
	    {
	    	// Set only on the success path; the encryption path builds the view without it.
	    	m_iContextMenuID = R.menu.today_list_context;
	    	
	        initializeView();
	        
	        setDefaultKeyMode( DEFAULT_KEYS_SEARCH_LOCAL );
			
	        // Rollover the tasks automatically.
			TasksListActivity.autoRolloverTasks(getContext());
	    }
	}

	@Override
	protected void initializeView()
	{
		super.initializeView();
		
		// initializeView can be called again from onChangeDisplaySize, so everything below (title
		// bar, spinners, listeners, category button) is rebuilt against the new content view.
		setContentView( R.layout.base_list );

		TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, TitleBarHelper.APPLICATION_TODAY);
        
		// The right pane is kept only in tablet mode. Phones hide it and open records in separate
		// activities.
		if(isTabletMode() == false)
		{
			findViewById(R.id.LinearLayoutRight).setVisibility(LinearLayout.GONE);
		}
		
        setListAdapter( m_adapter );
        getListView().setFastScrollEnabled(true); // Add side scroller
        
        m_spScheme = (Spinner)findViewById( R.id.SpinnerScheme );
        m_spShow = (Spinner)findViewById( R.id.SpinnerShow );
        m_spSortBy = (Spinner)findViewById( R.id.SpinnerSortBy );
        
        initContextMenu();
        
        // Each spinner item pairs a label with the ID stored in the todayShowOptions preference,
        // and display order differs from ID order. For example, the Today entry is fifth but
        // stores 3, and All stores 0, which is also the default when no preference exists.
        ArrayList<Utility.SpinnerItem> arrayItems = new ArrayList<Utility.SpinnerItem>();
        
        arrayItems.add(new Utility.SpinnerItem(getString(R.string.option_show_last7), 1));
        arrayItems.add(new Utility.SpinnerItem(getString(R.string.option_show_next7), 2));
        arrayItems.add(new Utility.SpinnerItem(getString(R.string.option_show_next30), 7));
        arrayItems.add(new Utility.SpinnerItem(getString(R.string.option_show_next90), 8));
        arrayItems.add(new Utility.SpinnerItem(getString(R.string.option_show_today), 3));
        arrayItems.add(new Utility.SpinnerItem(getString(R.string.option_show_active), 6));
        arrayItems.add(new Utility.SpinnerItem(getString(R.string.option_show_all), 0));

        Utility.fillSpinner( m_spShow, this, arrayItems.toArray( new Utility.SpinnerItem[arrayItems.size()] ) );
		// Selects by stored ID, not by position, so reordering the entries does not change a saved
		// choice.
		selectSpinnerItem( m_spShow, App.getPrefLong("todayShowOptions", 0) );
		m_spShow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
			public void onItemSelected( AdapterView<?> arg0, View arg1, int arg2, long arg3 )
			{
				long lID = ((Utility.SpinnerItem)m_spShow.getSelectedItem()).m_lId;
				// The platform fires onItemSelected when the spinner first lays out its selection.
				// Comparing with the stored preference skips that call, and any reselection of the
				// current value, so the list is rebuilt only on a real change.
				if(lID != App.getPrefLong("todayShowOptions", 0))
				{
					App.setPrefLong("todayShowOptions", lID);
					refreshList(true);
				}
			}
			
			public void onNothingSelected( AdapterView<?> arg0 )
			{
			}
		});

        // Sort IDs are likewise stable values stored in todaySortOption, independent of display
        // order. For example, Due date is fourth but stores 2.
        arrayItems = new ArrayList<Utility.SpinnerItem>();

        arrayItems.add(new Utility.SpinnerItem(getString(R.string.sort_by_subject), 0));
        arrayItems.add(new Utility.SpinnerItem(getString(R.string.sort_by_priority), 1));
        arrayItems.add(new Utility.SpinnerItem(getString(R.string.sort_by_status), 4));
        arrayItems.add(new Utility.SpinnerItem(getString(R.string.sort_by_duedate), 2));
        arrayItems.add(new Utility.SpinnerItem(getString(R.string.sort_by_startdate), 5));
        arrayItems.add(new Utility.SpinnerItem(getString(R.string.sort_by_alarmdate), 3));
        arrayItems.add(new Utility.SpinnerItem(getString(R.string.sort_by_percent_complete), 6));
        arrayItems.add(new Utility.SpinnerItem(getString(R.string.sort_by_project), 7));

        Utility.fillSpinner( m_spSortBy, this, arrayItems.toArray( new Utility.SpinnerItem[arrayItems.size()] ) );
		selectSpinnerItem( m_spSortBy, App.getPrefLong("todaySortOption", 0) );
    		
		m_spSortBy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
			public void onItemSelected( AdapterView<?> arg0, View arg1, int arg2, long arg3 )
			{
				long lID = ((Utility.SpinnerItem)m_spSortBy.getSelectedItem()).m_lId;
				// Same guard as the show spinner: the initial selection callback matches the
				// stored value and causes no refresh.
				if(lID != App.getPrefLong("todaySortOption", 0))
				{
					App.setPrefLong("todaySortOption", lID);
					refreshList(true);
				}
			}
			
			public void onNothingSelected( AdapterView<?> arg0 )
			{
			}
		});

		
		// Read once per view build, so a change to todayFutureDays takes effect the next time
		// initializeView runs.
		m_bShowDate = (App.getPrefLong("todayFutureDays", 0) > 0);
		
		setupListItemContextMenu();
        // The context menu is registered on the left pane rather than a single row, so it can open
        // without a list item. adjustContextMenu handles that case by receiving null menu info.
        registerForContextMenu(findViewById(R.id.LinearLayoutLeft));

        setupRightLeftSwipeListener();
        // Category info is set up before the filter button is built with the current filter.
        initializeCategoryInfoArray();
        setupCategoryFilterButton(R.id.LinearLayoutCategory, getCategoryFilter());
	}

	/**
	 * Loads the records for the current category filter and private setting into the adapter. In
	 * tablet mode it then makes sure m_lViewRecordId points at a record for the right pane. It
	 * neither resets headers nor notifies the list; its callers do that right after.
	 */
	private void buildTodayList()
	{
		Log.d(TAG, "buildTodayList() START");
		
		Calendar calAllDayEndDate = Calendar.getInstance();
		calAllDayEndDate.set(Calendar.HOUR_OF_DAY, 0);
		calAllDayEndDate.set(Calendar.MINUTE, 0);
		calAllDayEndDate.set(Calendar.SECOND, 0);
		calAllDayEndDate.set(Calendar.MILLISECOND, 0);
		calAllDayEndDate.add(Calendar.DATE, 1);
		
		String sCategoryFilter = getCategoryFilter();
		// A null filter is passed as "*", the value loadCategoryFilter uses for all categories.
		if(sCategoryFilter == null)
			sCategoryFilter = "*";
		
		// !m_bHidePrivate asks for private records unless the user chose to hide them. Masking of
		// private records that are shown happens later, in getView.
		ArrayList<Record> arrayData = Record.getTodayList(getContext(), !m_bHidePrivate, false, sCategoryFilter);
		// Replaces the adapter's list reference with the new list.
		m_adapter.setData(arrayData);
		
		// If we are on a tablet make sure we view a list item
		if(isTabletMode())
		{
			// If we're on a tablet in the right view mode, try to select the same list item we were
			// in if it exists, otherwise select the first visible item.
			if(m_lViewRecordId > 0)
			{
				// A match needs both the type and the ID, since records of different types can
				// carry the same numeric ID.
				for(int iIndex=0, iRecords=m_adapter.getCount(); iIndex<iRecords; iIndex++)
				{
					Record recTmp =  (Record)m_adapter.getItem(iIndex);
					if(recTmp.getType() == m_iTabletRecordType && recTmp.m_lID == m_lViewRecordId)
					{
						Log.d(TAG, "buildTodayList() END");
						return;
					}
				}
			}
			
			Record arrayRecord = null;
			
			// Reached when nothing was selected or the old record is gone. The pane falls back to
			// the first non-private record, or to ID 0 when every record is private or the list is
			// empty.
			m_lViewRecordId = 0;
			arrayRecord = getFirstNonPrivateRecord();
			if(arrayRecord != null)
			{
				m_lViewRecordId = arrayRecord.m_lID;
				m_iTabletRecordType = arrayRecord.getType();
			}
		}
		
		Log.d(TAG, "buildTodayList() END");
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		Log.logIntent(getIntent(), "TodayListActivity.onResume()");
		
	    // Nothing below can load without a database.
	    if(App.DB == null)
	    	return;
		
    	if(App.DB != null)
    		m_hashCategoryInfo = App.DB.getCategoryListMap();
    	
		// The internal table build is posted 10 ms later instead of running inline, so onResume
		// returns first. Its completion callback, onBuildInternalTableCompleted, is what fills the
		// list.
		m_handler.postDelayed(new Runnable() {public void run()
		{
			// The build covers the span from Record.getMinDate to Record.getMaxDate, in
			// milliseconds.
			Calendar calMin = Record.getMinDate(getContext());
			Calendar calMax = Record.getMaxDate(getContext());

			startBuildInternalTable(calMin.getTimeInMillis(), calMax.getTimeInMillis());
		}}, 10);

		// Records this screen as the last one shown.
		App.setPrefStr("lastScreen", TodayListActivity.class.getName());
		
		// A default of 1 means overdue items are shown when the preference was never set.
		long lShowOverdue = App.getPrefLong("todayShowOverdue", 1);
		
		m_bShowOverdue = (lShowOverdue == 1);
		m_bCombineTapZoneCategoryCompletion = App.getPrefLong("taskCombineTapZoneCategoryCompletion") == 1;
	}
	
	@Override
	protected void onBuildInternalTableCompleted(final int iInternalTableType, final Object cParam) 
	{
		super.onBuildInternalTableCompleted(iInternalTableType, cParam);
		
		// Runs after each internal table build. The list is rebuilt here rather than in onResume
		// so that it reads the freshly built data.
		buildTodayList();
        m_adapter.resetHeaders();
		m_adapter.notifyDataSetChanged();        

		// A read-aloud request that arrived while the list was empty is replayed now. The flag is
		// cleared after the call, so if the list is still empty, onTTSList sets it again and this
		// line drops the request instead of keeping it for the next build.
		if(m_bTTSOnLoad)
		{
			onTTSList();
			m_bTTSOnLoad = false;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The base options result is not used. The return value comes from onMenuItem, which
		// itself calls the base onMenuItem.
		super.onOptionsItemSelected(item);
		
	    return onMenuItem(item.getItemId());
	}

	@Override
	protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.adjustContextMenu(menu, menuInfo);
		
		AdapterView.AdapterContextMenuInfo cInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		boolean bEvent = false;
		boolean bTask = false;
		boolean bContact = false;
		boolean bAdd = false;
		
		// The menu info is null when the menu wasn't opened on a list item
		if(cInfo != null)
		{
			// A non-task row hides Complete. A task row labels it Complete or Uncomplete from its
			// current bCompleted state, matching the toggle that onMenuItem performs.
			Record arrayRecord = (Record)m_adapter.getItem(cInfo.position);
			if(arrayRecord != null)
			{
				if(arrayRecord.getType() != 3)
					menu.findItem(R.id.item_menu_complete).setVisible(false);
				else
				{
					Record.Task recordTask = (Record.Task)arrayRecord;
					if(recordTask.bCompleted)
						menu.findItem(R.id.item_menu_complete).setTitle(R.string.action_uncomplete);
					else
						menu.findItem(R.id.item_menu_complete).setTitle(R.string.action_complete);
				}
			}
		}
		else
		{
			// Without a row there is nothing to edit, delete or complete.
			menu.findItem(R.id.item_menu_edit).setVisible(false);
			menu.findItem(R.id.item_menu_delete).setVisible(false);
			menu.findItem(R.id.item_menu_complete).setVisible(false);
		}
		
		// Record specific options are only shown for the record displayed in the right pane on tablets.
		boolean bRightPane = (isTabletMode() && isTabletModeOnViewRecord());
		// Record-specific items are shown only while the right pane shows a record. For contacts,
		// bContact is set while editing and bAdd while viewing: a viewed contact gets the add,
		// send and shortcut items, and a contact being edited gets phones and merge. On phones
		// every flag stays false, so all of these items are hidden.
		if(bRightPane)
		{
			bEvent = (m_iTabletRecordType == 2);
			bTask = (m_iTabletRecordType == 3);
			bContact = (m_iTabletRecordType == 1) && isTabletModeOnEditRecord();
			bAdd = (m_iTabletRecordType == 1) && isTabletModeOnEditRecord() == false;
		}
		
		// The check mark reflects the current overdue setting each time the menu opens.
		menu.findItem(R.id.item_menu_show_overdue).setChecked(m_bShowOverdue);
		
		menu.findItem(R.id.item_menu_send_event).setVisible(bEvent);
		menu.findItem(R.id.item_menu_createshortcut_calendar).setVisible(bEvent);

		menu.findItem(R.id.item_menu_send_task).setVisible(bTask);
		menu.findItem(R.id.item_menu_createshortcut_task).setVisible(bTask);
		menu.findItem(R.id.item_menu_rollover2).setVisible(bTask);

		menu.findItem(R.id.item_menu_add_event).setVisible(bAdd);
		menu.findItem(R.id.item_menu_add_task).setVisible(bAdd);
		menu.findItem(R.id.item_menu_add_memo).setVisible(bAdd);
		menu.findItem(R.id.item_menu_add_journal).setVisible(bAdd);

		menu.findItem(R.id.item_menu_send_contact).setVisible(bAdd);
		menu.findItem(R.id.item_menu_createshortcut_contact).setVisible(bAdd);
		menu.findItem(R.id.item_menu_showphones).setVisible(bContact);
		menu.findItem(R.id.item_menu_merge).setVisible(bContact);
		
		// Read-aloud of the shown record is offered for a viewed contact, an event or a task, but
		// not for a contact being edited.
		menu.findItem(R.id.item_menu_tts_record).setVisible(bAdd || bEvent || bTask);
		
		// If we're in tablet mode and the TaskViewActivity is visible, then
		// call it to adjust its context menu.
		if(isTabletMode() && isTabletModeOnViewRecord())
		{
			// Only the task view screen is asked to adjust the shared menu further; event and
			// contact screens are not.
			if(m_iTabletRecordType == 3)
				getViewActivity().adjustContextMenu(menu, menuInfo);
		}
	}
	
	/**
	 * Common follow-up after a task or contact is deleted. The order matters: the view ID is
	 * cleared first, so refreshList's rebuild picks the first non-private record for the right
	 * pane, and that new ID is then shown.
	 */
	private void onRecordDeleted()
	{
		if(isTabletMode())
		{
			// Reset the right pane on tablets.
			m_lViewRecordId = 0;
		}
		
		// Leaves multi-select so the selection, which is held as list positions, does not outlive
		// the rows it pointed to.
		if(isMultiSelectMode())
			enableMultiSelectMode(false);

		refreshList(false);

		// If we're on a tablet, reset the right pane
		if(isTabletMode())
			showTabletViewRecord(m_lViewRecordId);
	}
	
	@Override 
	protected void onDelete(final long lContextRecordID)
	{
		super.onDelete(lContextRecordID);
		
		// The value passed here is used as an adapter position. This matches getItemId, which
		// returns the position as the row ID.
		final Record entry = (Record)m_adapter.getItem((int)lContextRecordID);
		String sRecordName = entry.sName;
		
		// Each type goes through its own confirm helper. The list is updated only in the
		// callbacks, after the helper reports back.
		if(entry.getType() == 3)
		{
			App.deleteTaskConfirm(entry.m_lID, getContext(), new DejaLink.GenericCallback() 
			{
				@Override
				public void onComplete(int iResult)
				{
					onUserDeletedRecord(3, entry.m_lID);
					onRecordDeleted();
				}
			}, m_iThemeID);
		}
		else if(entry.getType() == 2)
		{
			App.deleteEventConfirm(entry.m_lID, this, new DejaLink.GenericCallback() 
			{
				@Override
				public void onComplete(int iResult)
				{
					// Only a result of -1 clears the right pane's record. Any other result keeps
					// m_lViewRecordId, so the refresh may still find and show the same record.
					if(iResult == -1)
					{
						if(isTabletMode())
							m_lViewRecordId = 0;
					}

				    refreshList(false);

					// If we're on a tablet, reset the right pane
					if(isTabletMode())
						showTabletViewRecord(m_lViewRecordId);

					// Unlike the task and contact branches, the change is reported after the list
					// and pane are refreshed.
					onUserDeletedRecord(2, entry.m_lID);
				}
			}, m_iThemeID);
		}
		else if(entry.getType() == 1)
		{
			App.deleteContactConfirm(getContext(), entry.m_lID, new DejaLink.GenericCallback() 
			{
				@Override
				public void onComplete(int iResult)
				{
					onUserDeletedRecord(1, entry.m_lID);
					onRecordDeleted();
				}
			});
		}
	}

	/**
	 * On record view selected from the context menu
	 */
	@Override 
	protected boolean onView(int iContextRecordPosition, long lContextRecordID)
	{
		// The base class decides whether the view request is valid, and nothing here runs when it
		// returns false.
		boolean bProcessed = super.onView(iContextRecordPosition, lContextRecordID);
		
		// Only continue if the onView in the parent class was able to process the event.
		if(bProcessed)
		{
			if(isTabletMode())
			{
				// In tablet mode the context position and ID are kept, so later menu actions apply
				// to the record now in the right pane.
				m_lContextRecordID = lContextRecordID;
				m_iContextRecordPosition = iContextRecordPosition;
			}
			
			Record arrayRecord = (Record)m_adapter.getItem(iContextRecordPosition);
			if(arrayRecord != null)
			{
				// Setting the type first also makes getViewActivity and the layout ID methods pick
				// the matching screen for showTabletViewRecord.
				m_iTabletRecordType = arrayRecord.getType();

				if(isTabletMode())
				{
					showTabletViewRecord(arrayRecord.m_lID);
				}
				else
				{
					Intent cIntent = null;
					
					// On phones each type opens its own view activity with a content URI made of
					// the table URI plus the record ID. A type other than 1, 2 or 3 starts
					// nothing.
					if(m_iTabletRecordType == 2)
					{
						cIntent = new Intent(getContext(), EventViewActivity.class);
						cIntent.setData(Uri.withAppendedPath(CL_Tables.Events.CONTENT_URI, Long.toString(arrayRecord.m_lID)));
					}
					else if(m_iTabletRecordType == 3)
					{ 
						cIntent = new Intent(getContext(), TaskViewActivity.class);
						cIntent.setData(Uri.withAppendedPath(CL_Tables.Tasks.CONTENT_URI, Long.toString(arrayRecord.m_lID)));
					}
					else if(m_iTabletRecordType == 1)
					{
						cIntent = new Intent(getContext(), ContactViewActivity.class);
						cIntent.setData(Uri.withAppendedPath(CL_Tables.ClxContacts.CONTENT_URI, Long.toString(arrayRecord.m_lID)));
					}
			
					if(cIntent != null)
					{
						cIntent.setAction(Intent.ACTION_VIEW);
						// ACTIVITY_VIEWRECORD is the view request code; onActivityResult refreshes the list when
						// the activity returns.
						startActivityForResult(cIntent, ACTIVITY_VIEWRECORD);
					}
				}
			}
		}
		
		return bProcessed;
	}

	@Override 
	protected boolean onEdit(int iContextRecordPosition, long lContextRecordID, Bundle savedInstanceState)
	{
		boolean bProcessed = super.onEdit(iContextRecordPosition, lContextRecordID, savedInstanceState);
		
		// Only continue if the onEdit in the parent class was able to process the event.
		if(bProcessed)
		{
            // A negative context position means no row was chosen through the context menu, so the
            // arguments are adopted. Otherwise the stored context position takes precedence over
            // the one passed in.
            if(m_iContextRecordPosition < 0)
            {
                m_iContextRecordPosition = iContextRecordPosition;
                m_lContextRecordID = lContextRecordID;
            }
			Record arrayRecord = (Record)m_adapter.getItem(m_iContextRecordPosition);
			if(arrayRecord != null)
			{
				m_iTabletRecordType = arrayRecord.getType();
				if(isTabletMode())
				{
                    // An ID of 0 leaves m_lViewRecordId unchanged, so the edit screen opens on the
                    // record already in the pane.
                    if(arrayRecord.m_lID != 0)
                        m_lViewRecordId = arrayRecord.m_lID;
					showTabletEditRecord(m_lViewRecordId, savedInstanceState);
				}
				else
				{
					Intent cIntent = null;
					
					if(m_iTabletRecordType == 2)
					{
						cIntent = new Intent(this, EventActivity.class);
						cIntent.setData(Uri.withAppendedPath(CL_Tables.Events.CONTENT_URI, Long.toString(arrayRecord.m_lID)));
					}
					else if(m_iTabletRecordType == 3)
					{
						// Tasks and contacts build the URI with ContentUris.withAppendedId, and
						// events with Uri.withAppendedPath. Both append the ID as the last path
						// segment.
						Uri uri = ContentUris.withAppendedId( CL_Tables.Tasks.CONTENT_URI, arrayRecord.m_lID );
						cIntent = new Intent(this, TaskActivity.class);
						cIntent.setData(uri);
					}
					else if(m_iTabletRecordType == 1)
					{
						Uri uri = ContentUris.withAppendedId( CL_Tables.ClxContacts.CONTENT_URI, arrayRecord.m_lID );
						cIntent = new Intent(this, ContactEditActivity.class);
						cIntent.setData(uri);
					}
			
					if(cIntent != null)
					{
						cIntent.setAction(Intent.ACTION_EDIT);

						// Saved state from a recreated activity is passed on to the edit screen as
						// extras.
						if(savedInstanceState != null)
							cIntent.putExtras(savedInstanceState);
					
						// ACTIVITY_EDITRECORD is shared by edit and add, and its result also refreshes the list.
						startActivityForResult(cIntent, ACTIVITY_EDITRECORD);
					}
				}
			}
		}
		
		return bProcessed;
	}
	
	@Override
	protected boolean onMenuItem(int iMenuID)
	{
		// Read before the base call, so the Complete action uses the value held at this moment,
		// whatever the base call then does with the field.
		int iContextRecordPosition = m_iContextRecordPosition;
		boolean bProcessed = super.onMenuItem(iMenuID);
		
		switch(iMenuID)
		{
			case R.id.item_menu_rollover:
				onRollover();
				break;

			case R.id.item_menu_complete:
				// Only tasks reach this case, because adjustContextMenu hides Complete for other
				// types; the cast relies on that. The new state is the inverse of bCompleted, so a
				// completed task becomes uncompleted.
				Record.Task task = (Record.Task)m_adapter.getItem(iContextRecordPosition);

				if(task != null)
					onComplete(task.m_lID, !task.bCompleted);
				break;
				
			case R.id.item_menu_show:
				// Opens the show-range spinner's dropdown as if tapped. Its listener then stores
				// and applies any new choice.
				m_spShow.performClick();
				break;

			case R.id.item_menu_show_completed:
				onShowCompleted();
				break;
				
			case R.id.item_menu_show_overdue:
				onShowOverdue();
				break;
				
			case R.id.item_menu_map_nearby:
				onMapNearby();
				break;

			default:
				// Items not handled here return the base result; handled items return true.
				return bProcessed;
		}
		
		return true;
	}

	/**
	 * Writes the completion state, rebuilds the list, reports the change for type 3, and shows a
	 * toast only when a task becomes completed, not when it is reopened. Nothing happens without a
	 * database.
	 */
	protected void onComplete(long lID, boolean bComplete)
	{
		if(App.DB != null)
		{
			App.completeTask(getContext(), lID, bComplete);
			refreshList(false);
			onUserChangedRecord(3, lID);
			
			if(bComplete)
				Toast.makeText(getContext(), App.getCompletedTaskString(getContext(), lID), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void refreshList(boolean bRebuild)
	{
		// Every refresh rebuilds from the data source. resetHeaders must run before the list is
		// notified so that getView recomputes which row starts each section for the new data.
		buildTodayList();
        m_adapter.resetHeaders();
		m_adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onActivityResult(int iRequestCode, int iResultCode, Intent cData) 
	{
		super.onActivityResult(iRequestCode, iResultCode, cData);

		// All three request codes refresh the same way, since a viewed, edited or added record may
		// change what belongs in the list.
		switch(iRequestCode) 
		{
			case ACTIVITY_VIEWRECORD:
			{
			    refreshList(false);
			    break;
			}
			
			case ACTIVITY_EDITRECORD:
			{
			    refreshList(false);
			    break;
			}

			case ACTIVITY_ADDRECORD:
			{
			    refreshList(false);
			    break;
			}
		}	
	}

	@Override
	protected void onChangeDisplaySize(int iDisplaySizeID)
	{
		// The old size is read before the base call, which may store the new one. The view is
		// rebuilt and the styles reloaded only when the size actually changed.
		int iOldDisplaySizeID = m_iDisplaySizeID;
		super.onChangeDisplaySize(iDisplaySizeID);
		
		if(iOldDisplaySizeID != iDisplaySizeID)
		{
			initializeView();
			
			m_adapter.resetHeaders();
			m_adapter.updateStyle();
			m_adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Determine if the record at the specified index is private or not and return that to the caller
	 */
	@Override
	protected boolean isPrivate(int iPosition)
	{
		// Before the adapter exists, no row counts as private.
		if(m_adapter == null)
			return false;
		
		Record arrayRecord = (Record)m_adapter.getItem(iPosition);
		return arrayRecord.bPrivate;
	}

	/**
	 * Called by the base activity when User chooses to either hide or show private records.  
	 * This method should perform any special screen processing needed if private records are
	 * added or hidden within the list.
	 */
	@Override
	protected void onShowPrivate()
	{
		super.onShowPrivate();

		// Showing or hiding private records changes which rows getTodayList returns, so the list
		// is rebuilt rather than just redrawn.
		buildTodayList();
	        
        m_adapter.resetHeaders();
		m_adapter.notifyDataSetChanged();
	}
	
	// Show the options screen, or the context menu if there are no alternate context items.
	@Override 
	protected void onOptions()
	{
		super.onOptions( );
		
		if(m_arrayAlternateContextItems != null)
			startActivity(new Intent(getContext(), TodayOptionsActivity.class));
		else
			openContextMenu(findViewById(R.id.LinearLayoutLeft));
	}	
	
	/**
	 * Chooses which list activity class a launcher should start, based on App's edition check.
	 * Callers use this method instead of naming this class directly.
	 */
	public static Intent getLaunchIntent(Context context)
	{
		if(App.isPlanPlus(context))
			return new Intent(context, TodayListActivityPlanPlus.class);
		else
			return new Intent(context, TodayListActivity.class);
	}
	
	@Override
	protected int getViewLayoutId()
	{
		// Returns -1 for an unknown type. The same type codes drive getEditLayoutId below.
		if(m_iTabletRecordType == 3)
			return R.layout.task_view;
		else if(m_iTabletRecordType == 2)
			return R.layout.event_view;
		else if(m_iTabletRecordType == 1)
			return R.layout.contact_view;

		return -1;
	}

	@Override
	protected int getEditLayoutId()
	{
		if(m_iTabletRecordType == 3)
			return R.layout.task;
		else if(m_iTabletRecordType == 2)
			return R.layout.event;
		else if(m_iTabletRecordType == 1)
			return R.layout.contact_edit;

		return -1;
	}

	/**
	 * Scans from the top and returns the first row whose bPrivate is false, or null when there is
	 * none. bFound is needed because arrayRecord still holds the last inspected row after a loop
	 * that finds nothing.
	 */
	protected Record getFirstNonPrivateRecord()
	{
		boolean bFound = false;
		Record arrayRecord = null;
		
		int iRecords = m_adapter.getCount();
		for(int iIndex=0; iIndex<iRecords; iIndex++)
		{
			arrayRecord =  (Record)m_adapter.getItem(iIndex);
			if(arrayRecord.bPrivate == false)
			{
				bFound = true;
				break;
			}
		}
		
		if(bFound)
			return arrayRecord;
		else
			return null;
	}
	
	@Override 
	protected void adjustAlternateContextMenu()
	{
		super.adjustAlternateContextMenu();

		GenericOptionList.GenericOption option; 
		// Fills the current-value label of two alternate menu options: the show spinner's selected
		// text, and the description of the todayShowCompleted value.
		for(int iIndex=0, iCount=m_arrayAlternateContextItems.size(); iIndex<iCount; iIndex++)
		{
			option = m_arrayAlternateContextItems.get(iIndex);
			if(option.m_lID == R.id.item_menu_show)
				option.m_sSelection = ((Utility.SpinnerItem)m_spShow.getSelectedItem()).toString();
			else if(option.m_lID == R.id.item_menu_show_completed)
				option.m_sSelection = TasksOptionsActivity.getShowCompletedDescription(getContext(), App.getPrefLong(getContext(), "todayShowCompleted"));
		}
	}
	
	// Required for category support, return an array of categories for the record at iPosition.
	// return null if none.
	@Override
	protected String[] getCategories(int iPosition)
	{
		String arrayCategories[] = null;

		// Uses getListAdapter, which is m_adapter once initializeView has run. An out-of-range
		// position yields null categories.
		Record cRecord = (Record)getListAdapter().getItem(iPosition);
		
		if(cRecord != null)
			arrayCategories = CL_Tables.Categories.categoriesToArray(cRecord.sCategory);
		
		return arrayCategories;
	}

	// Required to update a record with the new category list.  Values contains an array of categories or null
	// for the record indicated by iPosition
	@Override
	protected void onChangeRecordCategories(int iPosition, String arrayCategories[])
	{
		// Replaces the record's categories. multiCategory stores the normalized list, clxcategory
		// its first entry, and modifiedHH is set to now.
		Record cRecord = (Record)getListAdapter().getItem(iPosition);
		ContentValues values = new ContentValues();
		String sCategories = CL_Tables.Categories.arrayToCategories(arrayCategories);
		
		if(cRecord != null)
		{
			long lID = cRecord.m_lID;
		
			values.put("multiCategory", CL_Tables.Categories.getNormalizedCategoryList(sCategories));
		    values.put("clxcategory", CL_Tables.Categories.getFirstCategory(sCategories));
		    values.put("modifiedHH", System.currentTimeMillis());
		
			if(cRecord.getType() == 1)
			{
				App.DB.updateContact(lID, values);
				onUserChangedRecord(1, lID);
			}
			else if(cRecord.getType() == 2)
			{
				// Rows in this list carry internal event IDs. The master event is updated through
				// its own ID, then every internal row of that master is updated so each occurrence
				// shows the new categories. The change is reported with the master ID.
				long lMasterEventID = App.DB.getEventIdFromInternalEventId(lID);

				App.DB.updateEvent(lMasterEventID, values);
				
	            // Update the internal event rows of the master event as well
	            ContentValues extraValues = new ContentValues();
	            extraValues.put("multiCategory", CL_Tables.Categories.getNormalizedCategoryList(sCategories));
	            extraValues.put("clxcategory", CL_Tables.Categories.getFirstCategory(sCategories));
	            extraValues.put("internal_modifiedHH", System.currentTimeMillis());
	            App.DB.updateInternalEventByMasterID(lMasterEventID, extraValues);
	            onUserChangedRecord(2, lMasterEventID);
			}
			else if(cRecord.getType() == 3)
			{
				App.DB.updateTask(lID, values);
				onUserChangedRecord(3, lID);
			}

			refreshList(false);
		}
	}

	// Called when a category is to be added to the clicked record, or to the selected records
	// in multi-select mode.
	@Override
	protected void onCategoryAdd(String sNewCategory)
	{
		// In multi-select mode the category goes to every selected row through
		// onMultiSelectAddCategory, using the option stored in m_iMultiSelectOptionAddCategory.
		// The clicked row is not used.
		if(isMultiSelectMode())
		{
			onMultiSelectAddCategory(sNewCategory, getMultiSelectRecordIds(), m_iMultiSelectOptionAddCategory);
			return;
		}
		
		Record cRecord = (Record)getListAdapter().getItem(m_iCategoryClickedPosition);
		ContentValues values = new ContentValues();
		String sNewCategories = "";
		
		if(cRecord != null)
		{
			long lID = cRecord.m_lID;
			
			// Remove any blanks from the database string
			String sOldCategories = CL_Tables.Categories.getNormalizedCategoryList(cRecord.sCategory);
		
			// The new category is appended to the old normalized list, and the result is
			// normalized again. Separators and duplicates are handled by
			// getNormalizedCategoryList.
			sNewCategories = sOldCategories + sNewCategory;
			sNewCategories = CL_Tables.Categories.getNormalizedCategoryList(sNewCategories);
			
			values.put("multiCategory", sNewCategories);
			values.put("clxcategory", CL_Tables.Categories.getFirstCategory(sNewCategories));
		    values.put("modifiedHH", System.currentTimeMillis());
			
			if(cRecord.getType() == 1)
			{
				App.DB.updateContact(lID, values);
				onUserChangedRecord(1, lID);
			}
			else if(cRecord.getType() == 2)
			{
				long lMasterEventID = App.DB.getEventIdFromInternalEventId(lID);

				App.DB.updateEvent(lMasterEventID, values);
				
	            // Update the internal event rows of the master event as well
	            values.clear();
	            values.put("multiCategory", sNewCategories);
	            values.put("clxcategory", CL_Tables.Categories.getFirstCategory(sNewCategories));
	            values.put("internal_modifiedHH", System.currentTimeMillis());
	            App.DB.updateInternalEventByMasterID(lMasterEventID, values);
	            onUserChangedRecord(2, lMasterEventID);
			}
			else if(cRecord.getType() == 3)
			{
				App.DB.updateTask(lID, values);
				onUserChangedRecord(3, lID);
			}

			refreshList(false);
		}
	}
	
	/**
	 * Looks at the record at the specified index and returns the contact ID or 0 if none.
	 * 
	 * @param iIndex - Index of the list item to look for contact information.
	 * @return Contact ID or 0 if none.
	 */
	@Override
	protected long getContactID(int iIndex)
	{
		long lContactID = 0;
		Record record = (Record)m_adapter.getItem(iIndex);
		// The first entry of the semicolon-separated sContactIds is parsed as the ID, and an empty
		// or missing list gives 0. A non-numeric first entry makes Long.parseLong throw
		// NumberFormatException.
		if(record.sContactIds != null && record.sContactIds.length() > 0)
		{
			String sContactID = CL_Tables.getFirstEntryInList(record.sContactIds, ";");

			if(sContactID != null && sContactID.length() > 0)
				lContactID = Long.parseLong(sContactID);
		}
		
		return lContactID;
	}
	
	/**
	 * Called to start the map activity when a list item is swiped.
	 * 
	 * @param iIndex - Index of the list item to view 
	 */
	@Override
	protected void onSwipeMap(int iIndex)
	{
		Record record = (Record)m_adapter.getItem(iIndex);
		// Records with an empty location do not open the map.
		if(record != null && record.sLocation.length() > 0)
			launchMap(record.sLocation);
	}
	
	/**
	 * Return the name to display in the context menu
	 */
	@Override
	protected String getContextMenuSelectionName()
	{
		// A negative position means no row is selected, and the name is then empty. Private rows
		// show a masked name when masking is on.
		if(m_iContextRecordPosition < 0)
            return "";
		
		String sName = "";
		Record record = (Record)m_adapter.getItem(m_iContextRecordPosition);
		if(record != null)
		{
	    	sName = record.sName;
			if(m_bMaskPrivate && record.bPrivate)
				sName = "*****";
		}

		return sName;
	}
	
	/**
	 * Returns true if the search dialog should be launched by the base activity.  Override to
	 * add your own logic.
	 * 
	 * @return True if the search dialog should launch immediately.
	 */
	@Override
	protected boolean showSearchOnLaunch()
	{
		boolean bShowSearch = super.showSearchOnLaunch();
		
		// If the show search on launch is not set then check the preference for this list
		if(bShowSearch == false && App.getPrefLong("launchInSearchToday", 0) == 1)
			bShowSearch = true;
		
		return bShowSearch;
	}

    @Override
    protected void onAdd()
    {
    	super.onAdd();
    	
		// The add choice offers events and tasks only. Option ID 0 or 1 picks the handler in the
		// callback, and a cancel or empty result does nothing.
		showGenericSelection(new GenericOption[] {
				new GenericOption(0, getString(R.string.add_event), R.drawable.main_calendar),
				new GenericOption(1, getString(R.string.add_task), R.drawable.main_tasks)}, -1, false, 
				new BaseActivity.SelectionDlgCallback() 
				{
					@Override
					public void onResult(ArrayList<Object> arraySelected, boolean[] arrayCheckState, int iCheckChangedPosition)
					{
						if(arraySelected != null && arraySelected.size() > 0)
						{
							int iSelection = (int)((GenericOption)arraySelected.get(0)).m_lID;
							
							if(iSelection == 0)
								onAddEvent();
							else if(iSelection == 1)
								onAddTask();
						}
					}
					
					@Override
					public void onCancel()
					{
					}
				});
    }
   
    protected void onAddEvent()
    {  	
		// Starts the event editor in insert mode for the date from getAddDate. It returns through
		// ACTIVITY_EDITRECORD, so onActivityResult refreshes the list.
		Intent cIntent = new Intent(this, EventActivity.class);
		
		cIntent.setAction(Intent.ACTION_INSERT);
		cIntent.putExtra("displayDay", getAddDate());
		
		// If only one category is selected set the default value of the new record to that category ONLY if
		// there is not a default category set in the preferences.
		String sExtraCategory = getFirstCategoryFilter();
		// A single category filter other than "*" or "-" becomes the new event's category, but
		// only when no defaultCategoryCalendar preference is set. For example, a filter of Work
		// with no default passes Work, while any saved default takes precedence.
		if(sExtraCategory != null && sExtraCategory.equalsIgnoreCase("*") == false && sExtraCategory.equalsIgnoreCase("-") == false)
		{
			String sDefaultCategory = App.getPrefStr("defaultCategoryCalendar", "");
			if(sDefaultCategory == null || sDefaultCategory.length() == 0)
				cIntent.putExtra("extraCategory", sExtraCategory);
		}
		
		startActivityForResult(cIntent, ACTIVITY_EDITRECORD);
    }
    
    protected void onAddTask()
    {  	
		Intent cIntent = new Intent(this, TaskActivity.class);
		
		cIntent.setAction(Intent.ACTION_INSERT);

		// If only one category is selected set the default value of the new record to that category ONLY if
		// there is not a default category set in the preferences.
		String sExtraCategory = getFirstCategoryFilter();
		// Same rule as onAddEvent, checked against defaultCategoryTask. No display date is passed
		// for tasks.
		if(sExtraCategory != null && sExtraCategory.equalsIgnoreCase("*") == false && sExtraCategory.equalsIgnoreCase("-") == false)
		{
			String sDefaultCategory = App.getPrefStr("defaultCategoryTask", "");
			if(sDefaultCategory == null || sDefaultCategory.length() == 0)
				cIntent.putExtra("extraCategory", sExtraCategory);
		}
		
		startActivityForResult(cIntent, ACTIVITY_EDITRECORD);
    }

    @Override 
    protected void onChangeCategoryFilter(String sFilter)
    {
    	super.onChangeCategoryFilter(sFilter);
    	// The filter is saved under todayCategory, the key loadCategoryFilter reads, so it
    	// persists across restarts.
    	App.setPrefStr("todayCategory", sFilter);
        refreshList(true);
        // Make sure we show the changes on the Today home screen widget too. 
    	WidgetTodaySmall.updateWidgets(getContext());    	
    }

	protected void onShowOverdue()
	{
		// The new state is stored and the list is rebuilt with it.
		m_bShowOverdue = !m_bShowOverdue;
		App.setPrefBool("todayShowOverdue", m_bShowOverdue);
		
		refreshList(true);
	}	
	
	@Override
	protected void onTTSList()
	{
		// With no rows yet, the request is deferred through m_bTTSOnLoad and replayed by
		// onBuildInternalTableCompleted.
		if(m_adapter == null || m_adapter.m_cData == null || m_adapter.m_cData.size() == 0)
			m_bTTSOnLoad = true;
		else
			super.onTTSList();
	}
	
	/**
	 * Returns an array of String objects for the specified range of list items indicated by 
	 * iStartIndex and the number of queues specified in iQueueCount.
	 * @param iStartIndex - Index in the array list to begin to start TTS.
	 * @param iQueueCount - The total number of queue items to return.
	 * @return Array of String objects 
	 */
	@Override
	protected ArrayList<String> getTTSForList(int iStartIndex, int iQueueCount)
	{
		// Builds at most iQueueCount spoken strings starting at iStartIndex, stopping early at the
		// end of the list. For example, with 6 rows, a start of 4 and a count of 5 give two
		// strings, for rows 4 and 5. Returns null without a database.
		if(App.DB == null)
			return null;
		
		String sTTSText = null;
		ArrayList<String> arrayTTSText = new ArrayList<String>();
		
		ArrayList<Record> arrayData = m_adapter.m_cData;
		if(arrayData != null)
		{
			int iTotalRecords = arrayData.size();
			
			for(int iCurrent=iStartIndex, iQueues=0; iCurrent < iTotalRecords && iQueues < iQueueCount; iQueues++, iCurrent++)
			{
				Record cRecord = arrayData.get(iCurrent);
				
				// Each type uses its matching static getTTSForEntry overload.
				if(cRecord instanceof Record.Contact)
				{
					Record.Contact cContact = (Record.Contact)cRecord;
					sTTSText = getTTSForEntry(getContext(), cContact);
				}
				else if(cRecord instanceof Record.Event )
				{
					Record.Event cEvent = (Record.Event)cRecord;
					sTTSText = getTTSForEntry(getContext(), cEvent);
				}
				else if(cRecord instanceof Record.Task )
				{
					Record.Task cTask = (Record.Task)cRecord;
					sTTSText = getTTSForEntry(getContext(), cTask);
				}
	
				arrayTTSText.add(sTTSText);
			}
		}

		return arrayTTSText;
	}
    
	/**
	 * Return a string of text that represents the contact for tts.
	 * 
	 * @param cRecord
	 * @return
	 */
	public static final String getTTSForEntry(Context cContext, Record.Contact cRecord)
	{
		// Null parts become empty, and the company is joined with a comma only when a name exists.
		// For name X and company Y the result is the contact label followed by ", X, Y"; with only
		// Y it is the label followed by ", Y".
		String sDisplayName = cRecord.sName;
		String sCompany = cRecord.sCompany;
		
		if(sDisplayName == null)
			sDisplayName = "";
		
		if(sCompany == null)
			sCompany = "";
		
		if(sCompany.length() > 0)
		{
			if(sDisplayName.length() > 0)
				sDisplayName += ", ";
			
			sDisplayName += sCompany;
		}
		
		sDisplayName = cContext.getString(R.string.contact) + ", " + sDisplayName;
		
		return sDisplayName;
	}
	
	/**
	 * Return a string of text that represents the event for tts.
	 * 
	 * @param cRecord
	 * @return
	 */
	public static final String getTTSForEntry(Context cContext, Record.Event cRecord)
	{
		// Reuses the events list's spoken form of the name and time span, then puts the localized
		// Event label in front.
		String sDisplayName = EventsListActivity.getTTSForEntry(cContext, cRecord.sName, cRecord.lStartTime, cRecord.lEndTime, cRecord.bAllday);
		sDisplayName = cContext.getString(R.string.Event) + ", " + sDisplayName;
	
		return sDisplayName;
	}
	
	/**
	 * Return a string of text that represents the Task for tts.
	 * 
	 * @param cRecord
	 * @return
	 */
	public static final String getTTSForEntry(Context cContext, Record.Task cRecord)
	{
		// Reuses the tasks list's spoken form of the name, start and due time, then puts the
		// localized Task label in front.
		String sDisplayName = TasksListActivity.getTTSForEntry(cContext, cRecord.sName, cRecord.lStartTime, cRecord.lDueTime);
		sDisplayName = cContext.getString(R.string.Task) + ", " + sDisplayName;
	
		return sDisplayName;
	}
	
	@Override
	protected void loadCategoryFilter()
    {
        // Any name that means all categories is stored as "*", so later checks only need to
        // compare against that one value.
        m_sCategoryFilter = App.getPrefStr("todayCategory", "*");
        if(isCategoryNameAllCategories(m_sCategoryFilter))
            m_sCategoryFilter = "*";
    }

	@Override
	protected void onCalendarRefresh()
	{
		super.onCalendarRefresh();

		// Rebuilds the internal table for the full min-to-max date span. The list is refilled in
		// onBuildInternalTableCompleted.
		Calendar calMin = Record.getMinDate(getContext());
		Calendar calMax = Record.getMaxDate(getContext());

		startBuildInternalTable(calMin.getTimeInMillis(), calMax.getTimeInMillis());
	}

	@Override
	protected void onRecordAdded(int iTableID)
	{
		// A new task needs only a list rebuild, but a new event needs the internal table rebuilt
		// first. Other table IDs cause no refresh here.
		if(iTableID == 3)
			refreshList(true);
		else if(iTableID == 2)
			onCalendarRefresh();
	}
	
    /**
     * Return true if the database record at the specified index is flagged as completed.
     * @param iPosition
     * @return
     */
    private boolean isCompleted(int iPosition)
    {
    	// Tasks and events carry their own bCompleted flag. Contacts, a missing adapter or an
    	// out-of-range position give false.
    	if(m_adapter == null)
    		return false;
    	
    	Record record =  (Record)m_adapter.getItem(iPosition);
    	if(record != null)
    	{
    		if(record instanceof Record.Task)
    			return ((Record.Task)record).bCompleted;
    		else if(record instanceof Record.Event)
    			return ((Record.Event)record).bCompleted;
    	}
    	
    	return false;
    }

    protected void onCategoryViewClick(int iPosition)
    {
    	// Opens the category dialog for the tapped row; this is the handler used when tap zones
    	// are not combined.
    	showCategoryAddEditDeleteDialog(iPosition);
    }

    protected void onCategoryCompletionViewClick(final int iPosition)
    {
    	Record arrayRecord = null;
    	if(m_adapter != null)
    		arrayRecord = (Record)m_adapter.getItem(iPosition);
    	
    	// Tasks get a two-choice dialog, categories or toggle completion. Other records go
    	// straight to the category dialog.
    	if(arrayRecord != null && arrayRecord instanceof Record.Task)
    	{
	    	// Captured when the dialog is built, so the toggle flips the state that was shown. For
	    	// example, an open task offers Complete and, if chosen, calls onComplete with true.
	    	final boolean bIsCompleted = isCompleted(iPosition);
	    	ArrayList<GenericOptionList.GenericOption> arrayOptions = new ArrayList<GenericOptionList.GenericOption>();
	
			BaseActivity.SelectionDlgCallback dlgCallback = new BaseActivity.SelectionDlgCallback()
				{
					@Override
					public void onResult(ArrayList<Object> arraySelected, boolean[] arrayCheckState, int iCheckChangedPosition)
					{
						if(arraySelected == null || arraySelected.size() == 0)
							return;
						
						GenericOptionList.GenericOption option = (GenericOptionList.GenericOption)arraySelected.get(0); 
						if(option != null)
						{
							if(option.m_lID == 1)
								showCategoryAddEditDeleteDialog(iPosition);
							else if(option.m_lID == 2) // Complete
							{
								// The record is fetched again by position when the choice is made,
								// and its ID is used for the change.
								Record record =  (Record)m_adapter.getItem(iPosition);
								if(record != null)
									onComplete(record.m_lID, !bIsCompleted);
							}
						}
					}
					
					@Override
					public void onCancel()
					{
					}
				};
			
			arrayOptions.add(new GenericOptionList.GenericOption(1, getString(R.string.categories), R.drawable.menu_category));
			
			if(bIsCompleted)
				arrayOptions.add(new GenericOptionList.GenericOption(2, getString(R.string.action_uncomplete), R.drawable.menu_complete));
			else
				arrayOptions.add(new GenericOptionList.GenericOption(2, getString(R.string.action_complete), R.drawable.menu_complete));
			
			showGenericSelection(arrayOptions, -1, false, dlgCallback, null);
    	}
    	else if(arrayRecord != null)
    		showCategoryAddEditDeleteDialog(iPosition);
    }
    
    /**
     * Gives the shared location routine the event location cursor plus fillers for both events and
     * tasks. A chosen range ends in onShowMapNearby.
     */
    private boolean checkAndPromptForLocationInfo()
    {
    	return checkAndPromptForLocationInfo(new BaseActivity.CheckAndPromptForLocationFillCallback()
			{
	    		@Override
	    		public Cursor getCursor(int iPosition)
	    		{    			
	    			return EventsListActivity.getFillEventLocationInfoCursor();
	    		}
	    		
	    		@Override
				public void onShowMap(long lRecordID)
				{
	    			// The range the user picks for this record is passed on to onShowMapNearby.
	    			EventsListActivity.getMapNearbyOptionRange(getContext(), lRecordID, new EventsListActivity.MapNearbyGetOptionRangeCallback()
					{
						@Override
						public void onResults(boolean bCanceled, long lStart, long lEnd)
						{
							onShowMapNearby(lStart, lEnd);
						}
					});
				}

	    		/**
	    		 * Fill location information from the underlying records
	    		 */
	            @Override
				public void fillLocationInfo(BaseActivity.FillLocationCallback cCallback)
	            {
	            	// Both fills use the same callback, so event and task locations are handled in
	            	// one pass.
	            	EventsListActivity.fillEventLocationInfo(getContext(), cCallback);
	            	TasksListActivity.fillTaskLocationInfo(getContext(), cCallback);
	            }
	    		
	    		/**
	    		 * Get the options for the options dialog
	    		 */
				@Override
				public ArrayList<GenericOption> getOptions()
				{
					return EventsListActivity.getMapNearbyOptions(getContext());	
				}
	    		
	    		/**
	    		 * The same call will be used to fill location information for us.
	    		 */
	    		@Override
	    		public int getCursorCount()
	    		{
	    			return 1;
	    		}
			});
    }
    
	/**
	 * Called when the map option is selected
	 */
	protected void onShowMapNearby(long lOptionsMinDate, long lOptionsMaxDate)
	{
		// Either source may be null or empty. Only non-empty sets are tagged and added, and the
		// map is still shown when the combined list is empty.
		ArrayList<PlacesEntry> arrayLocations = new ArrayList<PlacesAutocomplete.PlacesEntry>();
		ArrayList<PlacesEntry> arrayEvents = EventsListActivity.getNearbyEvents(getContext(), lOptionsMinDate, lOptionsMaxDate);
		ArrayList<PlacesEntry> arrayTasks = TasksListActivity.getNearbyTasks(getContext(), lOptionsMinDate, lOptionsMaxDate);
		
		// Give the event locations a map hue of 0 and the task locations a hue of 210,
		// then combine them.
		if(arrayEvents != null && arrayEvents.size() > 0)
		{
			for(PlacesEntry entry : arrayEvents)
				entry.MapColorHue = 0;
			
			arrayLocations.addAll(arrayEvents);
		}
		
		if(arrayTasks != null && arrayTasks.size() > 0)
		{
			for(PlacesEntry entry : arrayTasks)
				entry.MapColorHue = 210;
			
			arrayLocations.addAll(arrayTasks);
		}
		
		showMapLocations(arrayLocations);
	}
	
	/**
	 * Called to display a map of locations nearby the specified coordinates.  The user has the ability to 
	 * specify the range to display events and tasks for.
	 * 
	 */
	protected void onMapNearby()
	{
		// Without both location permissions, they are requested, and the runnable re-enters
		// onMapNearby to check again before continuing.
		if(hasPermission(new String[] {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"}) == false)
		{
			requestPermission(new String[] {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"}, new Runnable()
			{
		        @Override
			    public void run()
			    {
					onMapNearby();
			    }
			});
		}
		else
			checkAndPromptForLocationInfo();
	}


    /**
     *  Called by the base activity when user selects the rollover option in the context menu.
     *  This method should perform an actions needed to rollover tasks in this activity.
     */
	protected void onRollover() 
	{
		// Asks for confirmation first. Only Yes starts the rollover; No just closes the dialog.
		AlertDialog.Builder ad = new AlertDialog.Builder(getContext());
		ad.setTitle(R.string.app_name);
		ad.setMessage(R.string.rollover_task_confirmation);
		ad.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
		{
			public void onClick( DialogInterface dialog, int iWhich )
			{
                // The progress dialog stays up while the rollover runs on a worker thread, which
                // keeps the database work off the UI thread.
                showGenericProgress(getString(R.string.action_rollover_delay), -1);

                // Rollover the tasks on a background thread
                new Thread () 
                {
                	public void run() 
                	{
                		Log.d(TAG, "rolloverTasks() thread start");
                		if(App.DB != null)
                			TasksListActivity.rolloverTasks(getContext());
        				
        				// Dismissing the dialog and refreshing are posted to the UI thread because
        				// views may only be touched there.
        				runOnUiThread(new Runnable() {public void run() {
        					if(m_dlgGenericProgress != null)
        						m_dlgGenericProgress.dismiss();
        					refreshList(false);
        				}});
        				
        				Log.d(TAG, "rolloverTasks() thread end");
        			}            
                }.start();
			}
		});
		ad.setNegativeButton(R.string.No, null);
		ad.show();
	}	
	
	protected void onShowCompleted() 
	{
		// Finds the list index of the stored todayShowCompleted value so the dialog opens on it.
		// An index of -1 means no option matches and nothing is preselected.
		ArrayList<GenericOptionList.GenericOption> arrayData = TasksOptionsActivity.getShowCompletedOptions(getContext());
		long lCurrentValue = App.getPrefLong("todayShowCompleted");
		
		int iCurrentSelection = -1;
		GenericOptionList.GenericOption option = null;
		for(int iIndex=0, iCount=arrayData.size(); iIndex<iCount; iIndex++)
		{
			option = arrayData.get(iIndex);
			if(option.m_lID == lCurrentValue)
			{
				iCurrentSelection = iIndex;
				break;
			}
		}

		BaseActivity.SelectionDlgCallback dlgCallback = new BaseActivity.SelectionDlgCallback() 
		{
			@Override
			public void onResult(ArrayList<Object> arraySelected, boolean[] arrayCheckState, int iCheckChangedPosition)
			{
				if(arraySelected != null && arraySelected.size() > 0)
				{
					GenericOptionList.GenericOption option = (GenericOptionList.GenericOption)arraySelected.get(0);
					if(option != null)
					{
						// Stores the option ID itself, the same value adjustAlternateContextMenu
						// describes.
						App.setPrefLong("todayShowCompleted", option.m_lID);
						refreshList(true);
					}
				}
			}
			
			@Override
			public void onCancel()
			{
			}
		};
		
		showGenericSelection(arrayData, iCurrentSelection, false, dlgCallback);
		
	}

	/**
	 * Override to add specific multi-select options to the context menu.
	 * 
	 * @return
	 */
	@Override
	protected GenericOption[] getMultiSelectMenuOptions()
	{
		GenericOption[] arrayMenuOptions = null;
		ArrayList<GenericOption> arrayOptions = new ArrayList<GenericOption>();
		
		// IDs run from 1 to 3. ID MULTISELECT_SET_CATEGORY (set category) makes onMultiSelectAddCategory replace the
		// categories instead of adding to them.
		arrayOptions.add(new GenericOption(MULTISELECT_DELETE, getString(R.string.Delete), R.drawable.menu_delete));
		arrayOptions.add(new GenericOption(MULTISELECT_ADD_CATEGORY, getString(R.string.AddCategory), R.drawable.menu_category));
		arrayOptions.add(new GenericOption(MULTISELECT_SET_CATEGORY,  getString(R.string.set_category),  R.drawable.menu_category));
		
		if(arrayOptions.size() > 0)
			arrayMenuOptions = arrayOptions.toArray( new GenericOption[arrayOptions.size()]);
		
		return arrayMenuOptions;
	}

	/**
	 * Launched when the user chooses to add or set a category on the selected list items.
	 * 
	 */
	@Override
	protected void onMultiSelectAddCategory(String sNewCategory, ArrayList<Object> arraySelectedIDs, int iOption)
	{
		// Applies a category to every selected row inside one database transaction. The selected
		// IDs are list positions (getItemId returns the position), so each is resolved through the
		// adapter. The last argument is true for MULTISELECT_SET_CATEGORY, which replaces
		// categories, and false to add.
		if(App.DB == null)
			return;
		
		Log.d(TAG, "onMultiSelectAddCategory(" + sNewCategory + ")");

		ArrayList<Long> arrayIDs = arrayObjectToLong(arraySelectedIDs);
		Iterator<Long> itID = arrayIDs.iterator();
		Long lID;
		Record record;
		
	    App.DB.beginTransaction();
	    
	    while(itID.hasNext())
	    {
	    	lID = itID.next();
	    	record = (Record)m_adapter.getItem(lID.intValue());
	    	
	    	// Add the category to the database, option MULTISELECT_SET_CATEGORY replaces the categories
	    	if(record.getType() == 1)
	    		App.DB.addCategoryToContact(sNewCategory, record.m_lID, iOption == MULTISELECT_SET_CATEGORY);

	    	// Events are changed through their master ID, so every occurrence of a repeating event
	    	// gets the category.
	    	if(record.getType() == 2)
	    		App.DB.addCategoryToEvent(sNewCategory, App.DB.getEventIdFromInternalEventId(record.m_lID), iOption == MULTISELECT_SET_CATEGORY);
	    	
	    	if(record.getType() == 3)
	    		App.DB.addCategoryToTask(sNewCategory, record.m_lID, iOption == MULTISELECT_SET_CATEGORY);
	    }

	    App.DB.endTransaction();
	    
	    // Leaving multi-select ends the selection once all rows are updated.
	    enableMultiSelectMode(false);
	}
	
	/**
	 * Launched when the user chooses to delete the selected list items.
	 * 
	 */
	@Override
	protected void onMultiSelectDeleteConfirmed(ArrayList<Object> arraySelectedIDs)
	{
		// Deletes each selected row. Positions are resolved through the adapter before refreshList
		// runs at the end, so no position shifts during the loop.
		if(App.DB == null)
			return;
		
		Log.d(TAG, "onMultiSelectDeleteConfirmed()");
		
		Iterator<Long> itID = arrayObjectToLong(arraySelectedIDs).iterator();
		while(itID.hasNext())
		{
			Long lID = itID.next();
			Record record = (Record)m_adapter.getItem(lID.intValue());
			
			if(record.getType() == 1)
			{
				App.deleteContact(getContext(), record.m_lID);
			}
			
			if(record.getType() == 2)
			{
				// A recurring event deletes only this occurrence, by its internal ID. A single
				// event deletes the master event along with its internal row.
				if(isRecurringInternalEvent(record.m_lID))
					App.deleteEventInstanceByID(App.DB.getEventIdFromInternalEventId(record.m_lID), record.m_lID, getContext());
				else
					App.deleteEvent(App.DB.getEventIdFromInternalEventId(record.m_lID), record.m_lID, getContext());
			}
			else if(record.getType() == 3)
			{
				App.deleteTask(record.m_lID, getContext());
			}
			
			// Cleanup any old history entries for this record.
			App.deleteHistory(getContext(), lID);
		}
		
		enableMultiSelectMode(false);
		
		refreshList();
	}

	/**
	 * Returns true if the internal event is a recurring event.
	 */
	protected boolean isRecurringInternalEvent(long lInternalRowID)
	{
		// Maps the internal row to its master event and treats a non-blank string in column 11 of
		// that event as a recurrence rule. A missing row or a blank value means not recurring. A
		// returned cursor is always closed.
		long lEventID = App.DB.getEventIdFromInternalEventId(lInternalRowID);
		Cursor cursor = App.DB.getEvent(lEventID);
		boolean bIsRecurring = false;
				
		if(cursor != null)
		{
			if(cursor.moveToFirst())
			{
				String sRRule = cursor.getString(11);
				if(sRRule != null && sRRule.trim().length() > 0)
					bIsRecurring = true;
			}
			
			cursor.close();
		}
		
		return bIsRecurring;
	}

	
	@Override
	protected int getMenuId()
	{
		return R.menu.todaylist;
	}

	@Override
	protected int getVoiceCommandAppID()
	{
		return VoiceCommand.APP_DEJATODAY;
	}

	/**
	 * Adapter over the Record list built by buildTodayList. Each list entry is a today_entry
	 * layout holding one child row for the record's type, and getView swaps that row when a
	 * recycled entry held a different type. Section headers show on the first row of each type,
	 * tracked by index fields that resetHeaders clears before each data change.
	 */
	private class RecordAdapter extends BaseAdapter 
	{
		/**
		 * Public so the activity's read-aloud code can read the records directly.
		 */
		public ArrayList<Record> 			m_cData 				= new ArrayList<Record>();   
	    private Context 						m_cContext 			= null;
	    private ClxSimpleDateFormat		m_cEventTimeFormat 	= null;
	    private ClxSimpleDateFormat		m_cTodoDateFormat 		= null;
	    
	    /**
	     * First position at which getView drew each type, or -1 before any. The header is shown
	     * only at that position, so these values must be reset with resetHeaders whenever the data
	     * changes.
	     */
	    private int							m_iFirstTaskIndex = -1;
	    private int							m_iFirstEventIndex = -1;
	    private int							m_iFirstContactIndex = -1;
	    
	    private int							m_iStyle = 0;
	    private int							m_iStyleBold = 0;
	    private int							m_iStyleSmall = 0;
	    /**
	     * Priority style from CL_Tables.Tasks. Style 0 draws priority as an icon; any other value
	     * draws it as text.
	     */
	    private long						m_iPriorityStyle = 0;
	    
	    /**
	     * Screen density source for the dp-to-pixel sizes in getView.
	     */
	    private DisplayMetrics 			m_dm = null;
	    
	    public void updateStyle()
	    {
	    	// Display size DISPLAYSIZE_TYPEA maps to the TypeA styles and DISPLAYSIZE_DELIGHTFUL to the Delightful styles; DISPLAYSIZE_BUSINESS and any
	    	// other value use the Business styles.
	    	switch(DejaLink.loadDisplaySize(TodayListActivity.this))
	    	{
		    	case DisplaySize.DISPLAYSIZE_TYPEA:
		    		m_iStyleBold = R.style.TypeAThemeBold;
		    		m_iStyle = R.style.TypeATheme;
		    		m_iStyleSmall = R.style.TypeATheme_Small;
		    		break;

		    	case DisplaySize.DISPLAYSIZE_BUSINESS:
		    		m_iStyleBold = R.style.BusinessThemeBold;
		    		m_iStyle = R.style.BusinessTheme;
		    		m_iStyleSmall = R.style.BusinessTheme_Small;
		    		break;
		    		
		    	case DisplaySize.DISPLAYSIZE_DELIGHTFUL:
		    		m_iStyleBold = R.style.DelightfulThemeBold;
		    		m_iStyle = R.style.DelightfulTheme;
		    		m_iStyleSmall = R.style.DelightfulTheme_Small;
		    		break;
		    		
		    	default:
		    		m_iStyleBold = R.style.BusinessThemeBold;
		    		m_iStyle = R.style.BusinessTheme;
		    		m_iStyleSmall = R.style.BusinessTheme_Small;
		    		break;
	    	}
	    }
	    
	    /**
	     * Click handlers built once in the constructor and shared by every row. Each row stores
	     * its position in the view's tag for these handlers to read.
	     */
	    protected View.OnClickListener m_cOnClickListenerCategory = null;
	    protected View.OnClickListener m_cOnClickListenerCompleted = null;
	    protected View.OnClickListener m_cOnClickListenerCategoryCompletion = null;
	    
	    public RecordAdapter(Context context) 
	    { 
	    	m_cContext = context;
	        m_cEventTimeFormat = ClxSimpleDateFormat.getTimeFormat(m_cContext);
	        m_cTodoDateFormat = ClxSimpleDateFormat.getShortDateFormat(m_cContext);
	        // Due dates are formatted in UTC rather than the device's time zone.
	        m_cTodoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	        
			m_iPriorityStyle = CL_Tables.Tasks.getPriorityStyle();
	        
	        m_dm = App.getDisplayMetrics(getContext());
			updateStyle();
	        
			// Called when the user clicks on the category line in the list.
			m_cOnClickListenerCategory = new View.OnClickListener() 
			{
				public void onClick(View v)
				{
					onCategoryViewClick((Integer)v.getTag());
				}
			};	
			
			// Assigned to the completed checkbox for tasks.
			m_cOnClickListenerCompleted = new View.OnClickListener() 
			{
				public void onClick(View v)
				{
					CheckBox cb = (CheckBox)v;
					int iPosition = (Integer)v.getTag();
					Record record = null;

					// The tag holds the row position. A position past the current end of the list,
					// for example after a refresh shrank it, is ignored.
					if(m_cData != null && m_cData.size() > iPosition)
					{
						record = m_cData.get(iPosition);
						long lID = record.m_lID;
						
						// The checkbox's new checked state is the target, so a tap that checks the
						// box completes the task.
						if(record != null)
							onComplete(lID, cb.isChecked());					
					}
				}
			};	

			// Assigned to the combined category/completion tap zone.
			m_cOnClickListenerCategoryCompletion = new View.OnClickListener() 
			{
				public void onClick(View view)
				{
					onCategoryCompletionViewClick((Integer)view.getTag());
				}
			};	
	    }
	    
	    public int getCount()
	    {  
	    	// Null data counts as an empty list.
	    	if(m_cData == null)
				return 0;
	    	else
	    		return m_cData.size();
	    }

	    public Object getItem(int position) 
	    {  
	    	// Out-of-range positions, including negative ones, return null, which callers check
	    	// for.
	    	if(m_cData != null && m_cData.size() > position && position >= 0)
				return m_cData.get(position);
			else
				return null;
	    }

	    public long getItemId(int position) 
	    {  
	    	// The position itself serves as the row ID. Multi-select and delete code relies on
	    	// this to map IDs back to rows.
	    	if(m_cData != null && m_cData.size() > position && position >= 0)
				return position;
			else
				return 0;
	    }

	    public View getView(int position, View convertView, ViewGroup parent) 
	    {  
			// Mask the contact details if the record is private and private records are masked
			boolean bPrivate = false;
			// The record is read first because its type selects which row layout is used.
			Record arrayRecord = (Record)getItem(position);
			if(arrayRecord.bPrivate && m_bMaskPrivate)
				bPrivate = true;
			
	        // convertView is a recycled entry from the list, or null when a new entry must be
	        // inflated.
	        View vw = convertView;
	        
            boolean bDetachView = (vw == null);

            if(bDetachView)
            {
                vw = View.inflate(m_cContext, R.layout.today_entry, null);
            }
            
	        // The entry layout holds the row for the record type.
	        LinearLayout layout = (LinearLayout)vw;
	        
	        View viewTmp1 = null;
	        boolean bLoadRow = false;
			TextView textView; 
			int iColor = 0;
			// Default header color from resources. With the new interface it is replaced by
			// App.Colors.ColorGroupByBackground inside the condition below, and the header text is
			// white on a dark color and black otherwise.
			int iGroupByHeaderColor = getContext().getResources().getColor(R.color.groupby_header);
			int iGroupByHeaderTextColor;
	
			if(App.useNewInterface(getContext()) && ColorSettings.isColorLight(iGroupByHeaderColor = App.Colors.ColorGroupByBackground) == false)
				iGroupByHeaderTextColor = Color.WHITE;
			else
				iGroupByHeaderTextColor = Color.BLACK;
			
			if(arrayRecord.getType() == 2)
			{
	        	Record.Event event = (Record.Event)arrayRecord;
				viewTmp1 = vw.findViewById( R.id.LinearLayout01 );
				View eventRow = vw.findViewById( R.id.event_row_subject );

				// A recycled entry may hold a task or contact row, in which case the event subject
				// view is missing. The entry is then cleared and a fresh event row inflated, and
				// bLoadRow triggers the style pass below.
				if(viewTmp1 == null || (viewTmp1 != null && eventRow == null))
				{
					layout.removeAllViews();
	                viewTmp1 = View.inflate(m_cContext, R.layout.event_row, null);
	               	bLoadRow = true;
				}

				CheckBox checkBox = (CheckBox)viewTmp1.findViewById( R.id.checkBoxSelected );
				// The selection checkbox is shown only in multi-select mode, checked from the
				// current selection.
				if(checkBox != null)
				{
					if(isMultiSelectMode())
					{
						checkBox.setVisibility(View.VISIBLE);
						checkBox.setChecked(isListItemSelected(position));
					}
					else
						checkBox.setVisibility(View.GONE);
				}

				// Show the section header if this is the first event.
				TextView text = (TextView) viewTmp1.findViewById(R.id.event_row_section_header_main);

	        	// We keep track of the first index that holds an event in the list.  If we are the first the make
	        	// the section header visible.
	        	if(m_iFirstEventIndex == -1)
	        		m_iFirstEventIndex = position;
	        	
	        	// Only the first event row shows the Calendar heading; the others hide both header
	        	// views.
	        	if(m_iFirstEventIndex == position)
	        	{
	        		viewTmp1.findViewById(R.id.event_row_section_header).setVisibility(View.GONE);
	        		
	        		text.setVisibility(View.VISIBLE);
					text.setText(m_cContext.getString(R.string.calendar));
					text.setBackgroundColor(iGroupByHeaderColor);
					text.setTextColor(iGroupByHeaderTextColor);
					
					viewTmp1.findViewById(R.id.LinearLayoutHeaderMain).setVisibility(View.VISIBLE);
					viewTmp1.findViewById(R.id.LinearLayoutHeaderMain).setBackgroundColor(iGroupByHeaderColor);
	        	}
	        	else
				{
		        	text.setVisibility(View.GONE);
		        	
	        		viewTmp1.findViewById(R.id.LinearLayoutHeaderMain).setVisibility(View.GONE);
	        		viewTmp1.findViewById(R.id.event_row_section_header).setVisibility(View.GONE);
				}
	        	
				// Set the text on the event row
				text = (TextView) viewTmp1.findViewById(R.id.event_row_subject);
				// Masking replaces both the subject and the time line with the same fixed text.
				if(event.bPrivate && m_bMaskPrivate)
					text.setText("*****");
				else
					text.setText(event.sName);
		        // Completed events are struck through. The flag is cleared otherwise because a
		        // recycled row may still carry it.
		        if(event.bCompleted)
		            text.setPaintFlags(text.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		        else
		            text.setPaintFlags(text.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

		        text = (TextView) viewTmp1.findViewById(R.id.event_row_date);
	        	String sDate;
		        
				// A timed event shows its start and end times joined by " - ". With m_bShowDate,
				// the relative date and a comma come first.
				if(event.bAllday)
					sDate = m_cContext.getString(R.string.all_day);
				else
					sDate = m_cEventTimeFormat.format(event.lStartTime) + " - " + m_cEventTimeFormat.format(event.lEndTime);
				
				if(m_bShowDate)
					sDate = event.sRelativeDate + ", " + sDate;
				
				if(event.bPrivate && m_bMaskPrivate)
					text.setText("*****");
				else
					text.setText(sDate);
		        if(event.bCompleted)
		            text.setPaintFlags(text.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		        else
		            text.setPaintFlags(text.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
	
		        // Get the image we're supposed to load, if none hide the ImageView for the event_row_image
		        int iDrawableID = 0;
		        // Alarm plus recurrence picks a combined icon by theme. With a theme other than
		        // the black or white one, the ID stays 0 and the icon is hidden.
		        if(event.bAlarmed && event.bRecurring)
		        {
		        	if(m_iThemeID == R.style.CLTheme_Black)
		        		iDrawableID = R.drawable.recur28white_alarm;
		        	else if(m_iThemeID == R.style.CLTheme_White)
		        		iDrawableID = R.drawable.recur28black_alarm;
		        }
		        else if(event.bAlarmed)
		        	iDrawableID = R.drawable.alarm28;
		        else if(event.bRecurring)
		        {
		        	if(m_iThemeID == R.style.CLTheme_Black)
		        		iDrawableID = R.drawable.recur28white;
		        	else if(m_iThemeID == R.style.CLTheme_White)
		        		iDrawableID = R.drawable.recur28black;
		        }
		        
		        // Use the image view that matches the interface.
		        ImageView imageView;
		        if(App.useNewInterface(getContext()))
			        imageView = (ImageView)viewTmp1.findViewById( R.id.event_row_image_newinterface );
		        else
					imageView = (ImageView)viewTmp1.findViewById( R.id.event_row_image );
		        	
		        if(imageView != null)
		        {
			        // iColor is still 0 here, which is a fully transparent color, so the image
			        // background is cleared.
			        imageView.setBackgroundColor(iColor);

			        if(iDrawableID != 0)
		        	{
				        imageView.setImageDrawable(m_cContext.getResources().getDrawable(iDrawableID));
				        imageView.setVisibility(View.VISIBLE);
		        	}
			        else
			        	imageView.setVisibility(View.INVISIBLE);
		        }
	
				// The second line color depends on the theme
				int iTextColor;
				// Only the white theme has its own second-line color; every other theme gets the
				// black-theme color.
				if(m_iThemeID == R.style.CLTheme_White)
				{
					iTextColor = getResources().getColor(R.color.list_second_line_themewhite);
				}
			    else
				{
					iTextColor = getResources().getColor(R.color.list_second_line_themeblack);
				}
	        	textView = (TextView) viewTmp1.findViewById(R.id.event_row_date);
				textView.setTextColor(iTextColor);
				
			}
			else if(arrayRecord.getType() == 3)
			{
	        	Record.Task task = (Record.Task)arrayRecord;
	            
				viewTmp1 = vw.findViewById( R.id.LinearLayout01 );
				View taskRow = vw.findViewById( R.id.task_row_subject );

				// Same swap as for events: a recycled entry without the task subject view gets a
				// freshly inflated task row.
				if(viewTmp1 == null || (viewTmp1 != null && taskRow == null))
				{
					layout.removeAllViews();
	                viewTmp1 = View.inflate(m_cContext, R.layout.task_row, null);
	                bLoadRow = true;
				}

				CheckBox checkBox = (CheckBox)viewTmp1.findViewById( R.id.checkBoxSelected );
				if(isMultiSelectMode())
				{
					checkBox.setVisibility(View.VISIBLE);
					checkBox.setChecked(isListItemSelected(position));
				}
				else
					checkBox.setVisibility(View.GONE);

				// Show the section header if this is the first task.
				TextView text = (TextView) viewTmp1.findViewById(R.id.task_row_section_header);
	       	
	        	// We keep track of the first index that holds an task in the list.  If we are the first the make
	        	// the section header visible.
	        	if(m_iFirstTaskIndex == -1)
	        		m_iFirstTaskIndex = position;
	        	
	        	// Only the first task row shows the Tasks heading.
	        	if(m_iFirstTaskIndex == position)
	        	{
	        		text.setVisibility(View.VISIBLE);
					text.setText(m_cContext.getString(R.string.Tasks));
					text.setBackgroundColor(iGroupByHeaderColor);
					text.setTextColor(iGroupByHeaderTextColor);
					
					viewTmp1.findViewById(R.id.LinearLayoutHeaderMain).setVisibility(View.VISIBLE);
					viewTmp1.findViewById(R.id.LinearLayoutHeaderMain).setBackgroundColor(iGroupByHeaderColor);
	        	}
	        	else
				{
		        	text.setVisibility(View.GONE);
		        	viewTmp1.findViewById(R.id.LinearLayoutHeaderMain).setVisibility(View.GONE);
				}
	        	
				// Set the subject on the task row
				text = (TextView) viewTmp1.findViewById(R.id.task_row_subject);
				if(task.bPrivate && m_bMaskPrivate)
					text.setText("*****");
				else
					text.setText(task.sName);
				
				text = (TextView) viewTmp1.findViewById(R.id.task_row_duedate);
	        	String sDate;
		        
				// A due time of 0 means no due date. The field is emptied and hidden but keeps its
				// space.
				if(task.lDueTime == 0)
				{
					text.setText("");
					text.setVisibility(View.INVISIBLE);
				}
				else
				{
					text.setVisibility(View.VISIBLE);

					if(task.bPrivate && m_bMaskPrivate)
						text.setText("*****");
					else
					{
						sDate = m_cTodoDateFormat.format(new Date(task.lDueTime));
						text.setText(sDate);
					}

					// Overdue due dates are red. Others follow the theme: black on the white
					// theme, white otherwise.
					if(task.bOverdue)
						text.setTextColor(Color.RED);
					else if(m_iThemeID == R.style.CLTheme_White)
						text.setTextColor(Color.BLACK);
					else
						text.setTextColor(Color.WHITE);
				}
					 
				int iPriorityResourceID = 0;
				int iPriority = task.iPriority;
				
				// Priority style 0 shows the priority as an icon
			    if(m_iPriorityStyle == 0)
				{
			    	// With the icon style, priority 1 shows the high icon and priority 3 the low
			    	// icon; any other value hides the icon.
			    	ImageView ivPriority = (ImageView)viewTmp1.findViewById( R.id.imageViewPriority );
					// The icon size starts at 26 dp in pixels and is then set per display size.
					// For example, density 2.0 with the TypeA size gives (int)(14*2.0) = 28
					// pixels.
					int iSizePixels = (int)(26*m_dm.density);

					switch(iPriority)
					{
						case 1:
							iPriorityResourceID = R.drawable.priority_high;
							break;
							
						case 3:
							iPriorityResourceID = R.drawable.priority_low;
							break;
					}
					
					if(iPriorityResourceID == 0)
						ivPriority.setVisibility(View.GONE);
					else
					{
						ivPriority.setVisibility(View.VISIBLE);
						ivPriority.setImageDrawable(getResources().getDrawable(iPriorityResourceID));
					}
					
			    	switch(m_iDisplaySizeID)
		    		{
			    		case DisplaySize.DISPLAYSIZE_TYPEA:
			    			iSizePixels = (int)(14*m_dm.density);
			    			break;
			    		
			    		case DisplaySize.DISPLAYSIZE_DELIGHTFUL:
			    			iSizePixels = (int)(26*m_dm.density);
			    			break;
			    			
			    		case DisplaySize.DISPLAYSIZE_BUSINESS:
							iSizePixels = (int)(20*m_dm.density);
							break;
		    		}
			    	
			    	ivPriority.getLayoutParams().width = iSizePixels;
			    	ivPriority.getLayoutParams().height = iSizePixels;
				}
			    else
				{
			    	// The text style shows the record's priority string instead of an icon.
			    	text = (TextView)viewTmp1.findViewById(R.id.task_row_priority);
			    	text.setText(task.sPriority);
				}
					
				// Get the image we're supposed to load, if none hide the ImageView for the task_row_image
		        int iDrawableID = 0;
		        if(task.bAlarmed && task.bRecurring)
		        {
		        	if(m_iThemeID == R.style.CLTheme_Black)
		        		iDrawableID = R.drawable.recur28white_alarm;
		        	else if(m_iThemeID == R.style.CLTheme_White)
		        		iDrawableID = R.drawable.recur28black_alarm;
		        }
		        else if(task.bAlarmed)
		        	iDrawableID = R.drawable.alarm28;
		        else if(task.bRecurring)
		        {
		        	if(m_iThemeID == R.style.CLTheme_Black)
		        		iDrawableID = R.drawable.recur28white;
		        	else if(m_iThemeID == R.style.CLTheme_White)
		        		iDrawableID = R.drawable.recur28black;
		        }
		        
		        // Use the image view that matches the interface.
		        ImageView imageView;
		        if(App.useNewInterface(getContext()))
			        imageView = (ImageView)viewTmp1.findViewById( R.id.task_row_image_newinterface );
		        else
			        imageView = (ImageView)viewTmp1.findViewById( R.id.task_row_image );
		        
		        // Also cleared to the transparent color 0.
		        imageView.setBackgroundColor(iColor);
		        if(iDrawableID != 0)
		        {
		        	imageView.setVisibility(View.VISIBLE);
		        	imageView.setImageDrawable(m_cContext.getResources().getDrawable(iDrawableID));
		        }
		        else
		        	imageView.setVisibility(View.GONE);
		        
		        textView = (TextView) viewTmp1.findViewById(R.id.task_row_link);
	        	if(textView != null)
	        	{
	        		// The first linked contact and the location sit in two separate views. A comma
	        		// is added to the contact text only when both are present, so together they
	        		// read as "contact, location".
	        		String sLink = CL_Tables.Tasks.getFirstContact(task.sContacts);
	        		if(sLink != null && sLink.length() > 0 && task.sLocation != null && task.sLocation.length() > 0)
	        			sLink += ", ";
					textView.setText(sLink);
	        	}
	        	
				textView = (TextView) viewTmp1.findViewById(R.id.task_row_location);
	        	if(textView != null)
					textView.setText(task.sLocation);
	        	
				textView = (TextView) viewTmp1.findViewById(R.id.task_row_status);
	        	if(textView != null)
					textView.setText(task.iPercentComplete + "%");
	        	
				textView = (TextView) viewTmp1.findViewById(R.id.task_row_status_text);
	        	if(textView != null)
					textView.setText(task.sStatus);
		        
		        CheckBox cb = (CheckBox) viewTmp1.findViewById(R.id.CheckBoxCompleted);
		        if(cb != null)
		        {
		        	// The tag gives the click handler the row position.
		        	cb.setChecked(task.bCompleted);
		        	cb.setTag(position);
		        }
		        	
		        // We pass the position as the tag thru the parent view of the check box
		        if(cb != null)
		        {
			        View linearLayoutParent =  (View) cb.getParent();
			        // Only a checkbox inside linearLayoutCheckBoxCompleted gets a handler. In
			        // combined mode it goes on that wrapper; otherwise it goes on the checkbox.
			        if(linearLayoutParent.getId() == R.id.linearLayoutCheckBoxCompleted)
			        {
			        	// If we are supposed to combine the category and completion tap zones then
			        	// we put the onclick on the parent layout, otherwise attach it to the checkbox.
			        	if(m_bCombineTapZoneCategoryCompletion)
			        		linearLayoutParent.setOnClickListener(m_cOnClickListenerCategoryCompletion);
			        	else
			        		cb.setOnClickListener(m_cOnClickListenerCompleted);
		        		
		        		// The wrapper gets the position too, for the combined handler.
		        		linearLayoutParent.setTag(position);
			        }
		        }

				// The second line color depends on the theme
				if(m_iThemeID == R.style.CLTheme_White)
				{
					// The second-line views share one theme color. iColor is reused here after the
					// image background used it as 0.
					iColor = getResources().getColor(R.color.list_second_line_themewhite);
				}
			    else
				{
					iColor = getResources().getColor(R.color.list_second_line_themeblack);
				}
			    
				textView = (TextView) viewTmp1.findViewById(R.id.task_row_status_text);
	        	if(textView != null)
					textView.setTextColor(iColor);

				textView = (TextView) viewTmp1.findViewById(R.id.task_row_location);
	        	if(textView != null)
					textView.setTextColor(iColor);

				textView = (TextView) viewTmp1.findViewById(R.id.task_row_link);
	        	if(textView != null)
					textView.setTextColor(iColor);
			}
			else if(arrayRecord.getType() == 1)
			{
	            Record.Contact contact = (Record.Contact)arrayRecord;

				// We use the check for the availability of the main layout to see if we've loaded the initial view
				// for the contact.
				viewTmp1 = vw.findViewById( R.id.LinearLayout01 );
				// The contact text view marks a contact row. If it is missing, a fresh contact row
				// is inflated.
				View contactRow = vw.findViewById( R.id.TextViewText1 );
				
				if(viewTmp1 == null || (viewTmp1 != null && contactRow == null))
				{
					layout.removeAllViews();
	                viewTmp1 = View.inflate(m_cContext, R.layout.contact_row, null);
	               	bLoadRow = true;
				}
				

				CheckBox checkBox = (CheckBox)viewTmp1.findViewById( R.id.checkBoxSelected );
				if(isMultiSelectMode())
				{
					checkBox.setVisibility(View.VISIBLE);
					checkBox.setChecked(isListItemSelected(position));
				}
				else
					checkBox.setVisibility(View.GONE);
				
				// Set the font styles
				textView = (TextView) viewTmp1.findViewById(R.id.TextViewText1);
				// Contact styles are applied on every bind, not only when the row is inflated,
				// because the height measured below depends on them.
				textView.setTextAppearance(TodayListActivity.this.getContext(), TodayListActivity.this.getStyleBold());

				textView = (TextView) viewTmp1.findViewById(R.id.section_header);
				textView.setTextAppearance(TodayListActivity.this.getContext(), TodayListActivity.this.getStyle());

				textView = (TextView) viewTmp1.findViewById(R.id.TextViewText2);
				textView.setTextAppearance(TodayListActivity.this.getContext(), TodayListActivity.this.getStyle());
				
				textView = (TextView) viewTmp1.findViewById(R.id.TextViewText3);
				textView.setTextAppearance(TodayListActivity.this.getContext(), TodayListActivity.this.getStyleSmall());

				textView = (TextView) viewTmp1.findViewById(R.id.TextViewText4);
				textView.setTextAppearance(TodayListActivity.this.getContext(), TodayListActivity.this.getStyleSmall());

				textView = (TextView) viewTmp1.findViewById(R.id.TextViewText5);
				textView.setTextAppearance(TodayListActivity.this.getContext(), TodayListActivity.this.getStyle());
				
				// The picture is hidden before measuring, so the text lines alone set the height
				// used to scale it.
				viewTmp1.findViewById(R.id.ImageViewPicture).setVisibility(View.GONE);
								
				BaseActivity.updateAllFonts((ViewGroup)viewTmp1);
				
				// Measure the height of the layout with the text displayed.  The size varies based on 
				// the font size for the theme.
				View layoutLines = viewTmp1.findViewById(R.id.LinearLayoutLines);
	
				// Measures the text block with no size limit to get its natural height, which the
				// picture is then scaled to.
				layoutLines.measure(View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED),
		        View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED));
				int iMaxHeight = layoutLines.getMeasuredHeight();
				
				textView = (TextView) viewTmp1.findViewById(R.id.section_header);
	
				// Only the first contact row shows the Contacts heading.
				if(m_iFirstContactIndex == -1)
					m_iFirstContactIndex = position;
					
				if(m_iFirstContactIndex == position)
				{
					viewTmp1.findViewById(R.id.LinearLayoutHeaderMain).setVisibility(View.VISIBLE);
					textView.setText(m_cContext.getString(R.string.Contacts));
					viewTmp1.findViewById(R.id.LinearLayoutHeaderMain).setBackgroundColor(iGroupByHeaderColor);
					textView.setTextColor(iGroupByHeaderTextColor);
				}
				else
					viewTmp1.findViewById(R.id.LinearLayoutHeaderMain).setVisibility(View.GONE);
					
				// Fill the name of the contact
				textView = (TextView) viewTmp1.findViewById(R.id.TextViewText1);
				if(arrayRecord.bPrivate && m_bMaskPrivate)
					textView.setText("*****");
				else
					textView.setText(arrayRecord.sName);
					
				// The 2nd line of text is not used
				textView = (TextView) viewTmp1.findViewById(R.id.TextViewText2);
				textView.setVisibility(View.GONE);
	                
				// Fill the company name of the contact
				textView = (TextView) viewTmp1.findViewById(R.id.TextViewText3);
	            // bPrivate is true only when the record is private and masking is on.
	            if(bPrivate)
	            	textView.setText("*****");
	            else
	            	textView.setText(contact.sCompany);
	            
				// Fill the phone number of the contact
				textView = (TextView) viewTmp1.findViewById(R.id.TextViewText4);
	            if(bPrivate)
	            	textView.setText("*****");
	            else
	            	textView.setText(contact.sPhone);
		            

	    		// The second line color depends on the theme
	    		int iTextColor;
				if(m_iThemeID == R.style.CLTheme_White)
				{
					iTextColor = getResources().getColor(R.color.list_second_line_themewhite);
				}
			    else
				{
					iTextColor = getResources().getColor(R.color.list_second_line_themeblack);
				}
	
				textView = (TextView) viewTmp1.findViewById(R.id.TextViewText3);
	        	if(textView != null)
					textView.setTextColor(iTextColor);

				textView = (TextView) viewTmp1.findViewById(R.id.TextViewText4);
	        	if(textView != null)
					textView.setTextColor(iTextColor);

				// The email line is not used
				textView = (TextView) viewTmp1.findViewById(R.id.TextViewText5);
				textView.setVisibility(View.GONE);
	                
				// Get the contact's picture and scale it based on the height of the text lines.
				ImageView imageView = (ImageView) viewTmp1.findViewById(R.id.ImageViewPicture);
				if(imageView != null)
				{
					Drawable drawable = null;
					// The picture path is resolved under the app's picture storage, and a missing
					// file hides the image view.
					String sPicture = App.getStorageLocationPictures(getContext(), contact.sPicture);
					File file = new File(sPicture);
					if(file.exists())
					{
						// SDK level 5 and above loads through ClxBitmapDrawable with the app
						// resources; older levels use the BitmapDrawable path constructor.
						if(App.GetSdkVersion() >= 5)
							drawable = ClxBitmapDrawable.getBitmapDrawable(getContext().getResources(), sPicture);
						else
							drawable = new BitmapDrawable(sPicture);
					
						// Width follows the aspect ratio at the text height, then is capped at
						// that height. For example, a 300 x 200 image with iMaxHeight 60 gives a
						// ratio of 1.5 and a width of 90, capped to 60.
						double dImageWidth = drawable.getIntrinsicWidth();
						double dImageHeight = drawable.getIntrinsicHeight();
		
						double dNewImageHeight = iMaxHeight;
						double dAspectRatio = dImageWidth/dImageHeight;
						int iNewWidth = (int)(dAspectRatio*dNewImageHeight);
						
						imageView.getLayoutParams().height = iMaxHeight;
						imageView.getLayoutParams().width = iNewWidth;

						// Don't let the image be wider than the height of 
						// the image displayed.
						if(imageView.getLayoutParams().width > iMaxHeight)
							imageView.getLayoutParams().width = iMaxHeight;
						
						imageView.setImageDrawable(drawable);
						imageView.setVisibility(View.VISIBLE);
					}
					else
						imageView.setVisibility(View.GONE);
				}
			}

			View viewclickable = null;
			CategoryLineView v = null; 

        	// Apply the text styles and sizes when the entry or the row was just inflated.
			if(vw != convertView || bLoadRow)
			{
		        // Reached when vw differs from convertView, which happens only when a new entry
		        // was inflated, or when bLoadRow is set. Together these limit the style, font and
		        // height work to fresh rows.
		        if(arrayRecord.getType() == 2)
		        {
					textView = (TextView) viewTmp1.findViewById(R.id.event_row_section_header_main);
					textView.setTextAppearance(TodayListActivity.this.getContext(), TodayListActivity.this.getStyle());

					textView = (TextView) viewTmp1.findViewById(R.id.event_row_section_header);
					textView.setTextAppearance(TodayListActivity.this.getContext(), TodayListActivity.this.getStyle());
					
					textView = (TextView) viewTmp1.findViewById(R.id.event_row_subject);
					textView.setTextAppearance(TodayListActivity.this.getContext(), TodayListActivity.this.getStyleBold());

					textView = (TextView) viewTmp1.findViewById(R.id.event_row_date);
					textView.setTextAppearance(TodayListActivity.this.getContext(), TodayListActivity.this.getStyleSmall());
		        }
		        else if(arrayRecord.getType() == 3)
		        {
					textView = (TextView) viewTmp1.findViewById(R.id.task_row_section_header);
					textView.setTextAppearance(TodayListActivity.this.getContext(), TodayListActivity.this.getStyle());
	    			
					textView = (TextView) viewTmp1.findViewById(R.id.task_row_subject);
					textView.setTextAppearance(TodayListActivity.this.getContext(), TodayListActivity.this.getStyle());
	    			
					textView = (TextView) viewTmp1.findViewById(R.id.task_row_duedate);
					textView.setTextAppearance(TodayListActivity.this.getContext(), TodayListActivity.this.getStyle());
	    			
					textView = (TextView) viewTmp1.findViewById(R.id.task_row_priority);
					textView.setTextAppearance(TodayListActivity.this.getContext(), TodayListActivity.this.getStyle());
	
					textView = (TextView) viewTmp1.findViewById(R.id.task_row_link);
					if(textView != null)
						textView.setTextAppearance(TodayListActivity.this.getContext(), TodayListActivity.this.getStyleSmall());
	
					textView = (TextView) viewTmp1.findViewById(R.id.task_row_location);
					if(textView != null)
						textView.setTextAppearance(TodayListActivity.this.getContext(), TodayListActivity.this.getStyleSmall());

					textView = (TextView) viewTmp1.findViewById(R.id.task_row_status);
					if(textView != null)
						textView.setTextAppearance(TodayListActivity.this.getContext(), TodayListActivity.this.getStyleSmall());

					textView = (TextView) viewTmp1.findViewById(R.id.task_row_status_text);
					if(textView != null)
						textView.setTextAppearance(TodayListActivity.this.getContext(), TodayListActivity.this.getStyleSmall());
		        }
				else if(arrayRecord.getType() == 1)
				{
					textView = (TextView) viewTmp1.findViewById(R.id.section_header);
					textView.setTextAppearance(TodayListActivity.this.getContext(), TodayListActivity.this.getStyle());
					
					textView = (TextView) viewTmp1.findViewById(R.id.TextViewText1);
					textView.setTextAppearance(TodayListActivity.this.getContext(), TodayListActivity.this.getStyle());

					textView = (TextView) viewTmp1.findViewById(R.id.TextViewText3);
					textView.setTextAppearance(TodayListActivity.this.getContext(), TodayListActivity.this.getStyleSmall());
	        		
					textView = (TextView) viewTmp1.findViewById(R.id.TextViewText4);
					textView.setTextAppearance(TodayListActivity.this.getContext(), TodayListActivity.this.getStyleSmall());
				}
		
		        // Update all the fonts on the row
		        BaseActivity.updateAllFonts((ViewGroup)viewTmp1);

		        // Measure the lines so the category views match their height
				View layoutLines = viewTmp1.findViewById(R.id.LinearLayoutLines);
		
				layoutLines.measure(View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED),
		        View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED));
				// The category strip and the clickable zone are sized to the measured text height.
				// A height of 0 leaves them as laid out, and v is then looked up below.
				int iMaxHeight = layoutLines.getMeasuredHeight();

				// Adjust the clickable area to be iMaxHeight as well
				if(iMaxHeight > 0)
				{
					viewclickable = viewTmp1.findViewById(R.id.ViewCategoryClickable);
					viewclickable.getLayoutParams().height = iMaxHeight;

					// The new interface keeps the strip's height and only sets a 2 dp left margin;
					// the old interface sets the strip's height to the text height.
					if(App.useNewInterface(getContext()))
					{
						v = (CategoryLineView) viewTmp1.findViewById(R.id.CategoryLineViewCategory);

						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)v.getLayoutParams();
						params.leftMargin = (int)(2*m_dm.density);
					}
					else
					{
						v = (CategoryLineView) viewTmp1.findViewById(R.id.CategoryLineViewCategory);
						v.getLayoutParams().height = iMaxHeight;
					}
				}
			}
			
			// If for whatever reason we don't have a category line-view then we have to grab it 
			// from the view.
			if(v == null)
				v = (CategoryLineView) viewTmp1.findViewById(R.id.CategoryLineViewCategory);
			
			// Show the tap zone for category/completion and assign it the correct on-click event so the list knows how to
			// handle a tap.
			if(viewclickable == null)
				viewclickable = viewTmp1.findViewById(R.id.ViewCategoryClickable);

			// If we are supposed to combine the category and completion tap zones then
        	// use the combined listener, otherwise only the category listener.
			if(m_bCombineTapZoneCategoryCompletion)
				viewclickable.setOnClickListener(m_cOnClickListenerCategoryCompletion);
			else
				viewclickable.setOnClickListener(m_cOnClickListenerCategory);
			
			// The handlers read the row position from this tag. It must be set on every bind
			// because recycled views move between positions.
			viewclickable.setTag(position);
			
			// Draw the color bars on the left indicating the category colors
			String arrayCategory[] = CL_Tables.Categories.categoriesToArray(arrayRecord.sCategory);
			// The strip is cleared first so a recycled row drops its old colors, then each
			// category adds its color. A record without categories gets the color for an empty
			// name.
			int iCategoryColor = 0;
			int iCategoryViewCount= 0;
	
			v.clearColors();
			if(arrayCategory != null && arrayCategory.length > 0)
			{
				iCategoryViewCount = arrayCategory.length;
				for(int iIndex=0; iIndex < iCategoryViewCount; iIndex++)
				{
					iCategoryColor = getCategoryColor(arrayCategory[iIndex]);
					v.addColor(iCategoryColor);
				}
			}
			else
			{
				iCategoryColor = getCategoryColor("");
				v.addColor(iCategoryColor);
			}
	        
			// Only add the row if the entry doesn't hold one yet.
	        if(layout.getChildCount() == 0)
	        	layout.addView(viewTmp1);
		
	        return vw;
	    }
	
	    /**
	     * Must be called before notifyDataSetChanged after any data change, so the next draw sets
	     * the first index of each type afresh.
	     */
	    public void resetHeaders() 
	    {
	        this.m_iFirstTaskIndex = -1;
	        this.m_iFirstEventIndex = -1;
	        this.m_iFirstContactIndex = -1;
	    }
	    
	    /**
	     * Only swaps the list; callers reset the headers and notify the list afterwards.
	     */
	    public void setData(ArrayList<Record> data)
	    {
	    	m_cData = data;
	    }
	}
}
