/*
 * Base for list screens that can run in tablet mode, where a view pane or an edit pane for the
 * selected record is inflated into the right-hand layout next to the list. showTabletViewRecord
 * and showTabletEditRecord swap the pane, store the shown one in m_cTabletActivity, set the right
 * pane's layout weight and rebuild the title bar. The title bar, back, menu and saved-state
 * handlers all read that field to decide what to do. The class also maps horizontal swipes on list
 * rows to contact actions chosen by preference. It reads the list aloud through the shared TTS
 * helper, fetching text in batches as playback nears the end. Subclasses supply refreshList, the
 * pane layout ids, and hooks such as getNote, getContactID and getTTSForList, which return empty
 * defaults here.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.SimpleCursorTreeAdapter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public abstract class BaseListActivity extends BaseActivity implements TitleBarHelper.TitleBar
{
    public static final String TAG    = "BaseListActivity";

    /**
     * Direction codes passed to onSwipeRightLeft; each selects which swipe preference is read, and
     * a left swipe also opens the multi-select menu while multi-select mode is on.
     */
    public static final int     SWIPE_LEFT  = 0;
    public static final int     SWIPE_RIGHT = 1;
    /**
     * Number of list entries requested per getTTSForList call, and also the count of remaining
     * entries at which the next batch is fetched during playback.
     */
    public static final int     TTS_RETRIEVE_COUNT = 10;

    /**
     * Pane objects returned by getViewActivity and getEditActivity; code decides which pane is
     * showing by comparing these references with m_cTabletActivity.
     */
    protected BaseViewActivity  m_cViewActivity = null;
    protected BaseEditActivity  m_cEditActivity = null;
    /**
     * Last positive record id shown in the view pane, used as the fallback when
     * showTabletViewRecord is given an id of zero or less.
     */
    protected long              m_lLastViewRecordId = 0;
    
    /**
     * Created once by onTTSList and removed from the shared TTS helper in onStop.
     */
    protected TTSHelper.OnTTSProgressListener m_cOnTTSProgressListener = null;
    /**
     * Offset of the next TTS batch, equal to the number of entries already fetched since onTTSList
     * last started.
     */
    protected int               m_iTTSLastIndex = 0;
    /**
     * Set once a fetch returns nothing, after which onAddToTTSList stops asking for more text.
     */
    protected boolean           m_bTTSRetrievedLast = false;
    
    /**
     * Set by onRestoreInstanceState when the saved state showed the edit pane, and makes
     * isTabletMode report true whatever the superclass says.
     */
    protected boolean           m_bForceTabletMode = false;
    /**
     * Extras used by the one-argument showTabletEditRecord; cleared each time the view pane is
     * shown.
     */
    protected Bundle            m_tabletExtras = null;
    
    /////////////////////////////////////////////////////////////////////
    // Standard Activity Methods
    /////////////////////////////////////////////////////////////////////
    @Override
    public boolean onTitleBar(int iItemID)
    {
        // In tablet mode only SAVE and BACK are handled here; any other id, or any id outside
        // tablet mode, goes to the superclass.
        boolean bResult = false;
    	
    	try
		{
	    	if (isTabletMode() == true)
	    	{
	    		switch (iItemID)
	    		{	    			
		    		// Save and close: the edit pane saves, then the list switches back to the view
		    		// pane for the record the edit pane holds and reloads the list without a
		    		// requery.
		    		case TitleBarHelper.TITLEBAR_SAVE: // Save and close
		    			getEditActivity().saveRecord();
		    			getEditActivity().m_bCopyRecord = false;
		    			
		    			m_lViewRecordId = getEditActivity().m_lRecordID;;
		    			showTabletViewRecord(m_lViewRecordId);
		    			refreshList(false);
						
						// Hides the soft keyboard after saving; a failure here, such as
						// getCurrentFocus returning null, is only logged so the save still counts
						// as handled.
						try
						{
							InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							if(imm != null)
							{
								imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
										 InputMethodManager.HIDE_NOT_ALWAYS);
							}
						}
						catch(Exception ex)
						{
							Log.e(TAG, "onTitleBar(" + iItemID + ")", ex);
						}

		    			bResult = true;
		    			break;
	    			
		    		// Clearing m_cTabletActivity first means showTabletViewRecord no longer sees
		    		// the edit pane, so it skips the save and reinflates the view pane; closing
		    		// this way drops unsaved edits.
		    		case TitleBarHelper.TITLEBAR_BACK: // Close edit
						m_cTabletActivity = null;
						showTabletViewRecord(m_lViewRecordId);
		    			bResult = true;
		    			break;
	    		}	    		
	    	}
	    	
	    	// Ids the tablet cases did not take, including all ids outside tablet mode.
	    	if (bResult == false)
	    		bResult = super.onTitleBar(iItemID);
		}
		catch(Exception ex)
		{
			Log.e(TAG, "onTitleBar(" + iItemID + ")", ex);
		}
		
    	return(bResult);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	super.onCreateOptionsMenu(menu);
    	
    	// The menu resource comes from getMenuId, which subclasses can override; this class's
    	// default is base_list.
    	getMenuInflater().inflate(getMenuId(), menu);

    	// Make sure the main menu items are visible
    	if (getMenuId() == R.menu.mainmenu)
    	{
    		// Only for the main menu, add, options and search are forced visible; findItem returns
    		// null when the inflated menu lacks an id, hence each check.
    		MenuItem item = null;
    		
    		item = menu.findItem(R.id.add);
    		if (item != null)
    			item.setVisible(true);
    		
    		item = menu.findItem(R.id.options);
    		if (item != null)
    			item.setVisible(true);
    		
    		item = menu.findItem(R.id.search);
    		if (item != null)
    			item.setVisible(true);
    	}
    	
        return(true);
    }

	@Override
	protected void adjustContextMenu(ContextMenu contextMenu, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.adjustContextMenu(contextMenu, menuInfo);
		
		// With no menuInfo the menu is not tied to a list row, so record actions are hidden; the
		// template items still follow which tablet pane is showing.
		if (menuInfo == null)
		{
			if (contextMenu.findItem(R.id.item_menu_delete) != null)
				contextMenu.findItem(R.id.item_menu_delete).setVisible(false);
			
			if (contextMenu.findItem(R.id.item_menu_edit) != null)
				contextMenu.findItem(R.id.item_menu_edit).setVisible(false);
			
			if (contextMenu.findItem(R.id.item_menu_edit_note) != null)
				contextMenu.findItem(R.id.item_menu_edit_note).setVisible(false);
				
			if (contextMenu.findItem(R.id.item_menu_copy) != null)
				contextMenu.findItem(R.id.item_menu_copy).setVisible(false);
			
			if (contextMenu.findItem(R.id.item_menu_createtemplate) != null)
				contextMenu.findItem(R.id.item_menu_createtemplate).setVisible(isTabletModeOnViewRecord());
			
			if (contextMenu.findItem(R.id.item_menu_template) != null)
				contextMenu.findItem(R.id.item_menu_template).setVisible(isTabletModeOnEditRecord());
			
			if (contextMenu.findItem(R.id.item_menu_copynote) != null)
				contextMenu.findItem(R.id.item_menu_copynote).setVisible(false);
		}
		else
		{
		    // A menu for a row hides list-wide actions such as search, sorting, grouping, export
		    // and purge, and keeps the record actions.
		    if (contextMenu.findItem(R.id.item_menu_search) != null)
		    	contextMenu.findItem(R.id.item_menu_search).setVisible(false);
		    
		    if (contextMenu.findItem(R.id.item_menu_options) != null)
		    	contextMenu.findItem(R.id.item_menu_options).setVisible(false);
		    
		    if (contextMenu.findItem(R.id.item_menu_categories) != null)
		    	contextMenu.findItem(R.id.item_menu_categories).setVisible(false);
		    
		    if (contextMenu.findItem(R.id.item_menu_sortby) != null)
		    	contextMenu.findItem(R.id.item_menu_sortby).setVisible(false);
		    
		    if (contextMenu.findItem(R.id.item_menu_groupby) != null)
		    	contextMenu.findItem(R.id.item_menu_groupby).setVisible(false);
		    
		    if (contextMenu.findItem(R.id.item_menu_gotodate) != null)
		    	contextMenu.findItem(R.id.item_menu_gotodate).setVisible(false);
		    
		    if (contextMenu.findItem(R.id.item_menu_show_completed) != null)
		    	contextMenu.findItem(R.id.item_menu_show_completed).setVisible(false);
		    
		    if (contextMenu.findItem(R.id.item_menu_sortorder) != null)
		    	contextMenu.findItem(R.id.item_menu_sortorder).setVisible(false);
		    
		    if (contextMenu.findItem(R.id.item_menu_show) != null)
		    	contextMenu.findItem(R.id.item_menu_show).setVisible(false);
		    
		    if (contextMenu.findItem(R.id.item_menu_rollover) != null)
		    	contextMenu.findItem(R.id.item_menu_rollover).setVisible(false);		    

		    if (contextMenu.findItem(R.id.item_menu_export) != null)
		    	contextMenu.findItem(R.id.item_menu_export).setVisible(false);		    
		    
		    if (contextMenu.findItem(R.id.item_menu_purge) != null)
		    	contextMenu.findItem(R.id.item_menu_purge).setVisible(false);
		    
		    if (contextMenu.findItem(R.id.item_menu_add) != null)
		    	contextMenu.findItem(R.id.item_menu_add).setVisible(false);
		    
		    if (contextMenu.findItem(R.id.item_menu_today) != null)
		    	contextMenu.findItem(R.id.item_menu_today).setVisible(false);
		    
		    if (contextMenu.findItem(R.id.item_menu_fontsize) != null)
		    	contextMenu.findItem(R.id.item_menu_fontsize).setVisible(false);
		    
		    if (contextMenu.findItem(R.id.item_menu_createtemplate) != null)
		    	contextMenu.findItem(R.id.item_menu_createtemplate).setVisible(isTabletModeOnViewRecord());
		    
		    if (contextMenu.findItem(R.id.item_menu_template) != null)
		    	contextMenu.findItem(R.id.item_menu_template).setVisible(isTabletModeOnEditRecord());
		    
		    // Copy note appears only when getNote returns non-empty text for the context record;
		    // with the base getNote returning null it stays hidden.
		    if (contextMenu.findItem(R.id.item_menu_copynote) != null)
		    	contextMenu.findItem(R.id.item_menu_copynote).setVisible(isNoteSet(m_lContextRecordID));
		}
	}
    
	@Override
	protected void onShowPrivate()
	{
		super.onShowPrivate();
		// Requery the list each time the private view is shown.
		refreshList(true);
	}
	    
	protected void initializeTabletViewActivity()
	{
		ViewGroup viewGroup = null;
		
		
		// Old pane views are removed first so only one pane's views live in the right-hand layout.
		viewGroup = (ViewGroup)findViewById(R.id.LinearLayoutRight);
		viewGroup.removeAllViews();
		
		// View.inflate with a parent attaches the layout and returns the parent, so layoutView is
		// the right-hand container itself and the card theme and divider background are applied to
		// it.
		ViewGroup layoutView = (ViewGroup)View.inflate(this, getViewLayoutId(), viewGroup);
		getViewActivity().initializeTabletMode(this, layoutView);
		
	    if (getViewActivity().useCardTheme() == true)
	    {
	    	updateCardTheme(layoutView, getCardTheme(m_iThemeID));
	    	if (isThemeWhite(m_iThemeID) == true)
	    		layoutView.setBackgroundResource(R.drawable.tablet_divider_white);
	    	else
	    		layoutView.setBackgroundResource(R.drawable.tablet_divider_black);
	    }
	}
	
	protected void initializeTabletEditActivity()
	{
		ViewGroup layout = (ViewGroup)findViewById(R.id.LinearLayoutRight);
		if (layout != null)
		{
			layout.removeAllViews();
			
			// Same steps as the view pane, except that a pane without the card theme gets the
			// plain tablet_divider background.
			ViewGroup layoutEdit = (ViewGroup)View.inflate(this, getEditLayoutId(), (ViewGroup)findViewById(R.id.LinearLayoutRight)); 
			
			if (getEditActivity() != null)
			{
				getEditActivity().initializeTabletMode(this, layoutEdit);
				
			    if (getEditActivity().useCardTheme() == true)
			    {
			    	updateCardTheme(layoutEdit, getCardTheme(m_iThemeID));
			    	if (isThemeWhite(m_iThemeID) == true)
			    		layoutEdit.setBackgroundResource(R.drawable.tablet_divider_white);
			    	else
			    		layoutEdit.setBackgroundResource(R.drawable.tablet_divider_black);
			    }
			    else
		    		layoutEdit.setBackgroundResource(R.drawable.tablet_divider);
				
			    // Don't show the template view
			    getEditActivity().showTemplateViews(false);
			}
		}
	}

	protected void showTabletViewRecord(long lRecordID)
	{
		boolean bRefreshIfNecessary = false;
		
		ViewGroup.LayoutParams layoutParams = null;
		LinearLayout layout = null;
		
		// The previous id is remembered only when positive, so the fallback is a real record or
		// stays 0. Example: viewing 42, then called with 0, stores 42 as last and reverts the
		// current id to 42.
		if (m_lViewRecordId > 0)
			m_lLastViewRecordId = m_lViewRecordId;
		
		m_lViewRecordId = lRecordID;
		
		// If we are switching to view mode with no record then revert to the last record viewed
		if (m_lViewRecordId <= 0)
			m_lViewRecordId = m_lLastViewRecordId;
		
		// Clear any extras
		m_tabletExtras = null;

		// If we were editing, save the record and refresh the list afterwards
		if (m_cTabletActivity != null && 
			m_cTabletActivity == getEditActivity())
		{
			// Leaving the edit pane saves its record, and the list is refreshed at the end so the
			// saved change shows.
			bRefreshIfNecessary = true;
			
			getEditActivity().saveRecord();
			getEditActivity().m_bCopyRecord = false;
		}
		
		// The layout is inflated and initialized only when another pane, or none, was showing;
		// moving between records in the view pane just reloads the record.
		if (m_cTabletActivity != getViewActivity())
		{
			initializeTabletViewActivity();		
			getViewActivity().initializeView();
		}

		m_cTabletActivity = getViewActivity();
		// getViewActivity can be null when a subclass created no view pane, so loading is skipped.
		if (m_cTabletActivity != null)
			((BaseViewActivity)m_cTabletActivity).loadRecord(m_lViewRecordId);
		
		// Weight 1 here against 3 for the edit pane, so the right side is narrower while viewing
		// than while editing.
		layout = (LinearLayout)findViewById(R.id.LinearLayoutRight);
		layoutParams = layout.getLayoutParams();
		if (layoutParams instanceof LinearLayout.LayoutParams)
			((LinearLayout.LayoutParams)layoutParams).weight = 1;
    	
		// The Today list gets only HOME and EDIT; other lists also get SEARCH and ADD.
		if (getClass() == TodayListActivity.class)
			TitleBarHelper.modifyTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), TitleBarHelper.TITLEBAR_HOME, TitleBarHelper.TITLEBAR_EDIT, TitleBarHelper.TITLEBAR_NONE);
		else
			TitleBarHelper.modifyTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), TitleBarHelper.TITLEBAR_HOME, TitleBarHelper.TITLEBAR_SEARCH, TitleBarHelper.TITLEBAR_ADD, TitleBarHelper.TITLEBAR_EDIT);

		if (bRefreshIfNecessary == true)
			refreshList(false);
	}

	protected void showTabletEditRecord(long lRecordID)
	{
		// Passes the stored tablet extras, which are null after any showTabletViewRecord call
		// unless set since.
		showTabletEditRecord(lRecordID, m_tabletExtras);
	}
	
	protected void showTabletEditRecord(long lRecordID, Bundle extras)
	{
    	BaseEditActivity editActivity = getEditActivity();
		
		// Without an edit pane nothing changes: no layout swap and no title bar change.
		if (editActivity == null)
		{
			Log.d(TAG, "showTabletEditRecord() failed, invalid edit activity");
			return;
		}
		
		// Storing the id here lets the save paths, the back path and onSaveInstanceState return to
		// this record.
		m_lViewRecordId = lRecordID;
		
		// Reinflate only when switching from another pane, so repeated edits reuse the existing
		// layout.
		if (m_cTabletActivity != editActivity)
		{
			initializeTabletEditActivity();
			editActivity.initializeView();
		}
		
		// Extras are applied before the record loads so the pane has them in place during
		// loadRecord; m_cTabletActivity is set only after loading.
		editActivity.parseExtras(extras);
		editActivity.loadRecord(m_lViewRecordId);
		m_cTabletActivity = editActivity;

		// Adjust layout weight to give us more space on the right hand side
		LinearLayout layout = (LinearLayout)findViewById(R.id.LinearLayoutRight);
		if (layout != null)
		{
			ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
			if (layoutParams instanceof LinearLayout.LayoutParams)
				((LinearLayout.LayoutParams)layoutParams).weight = 3;
		}
    	
		// The edit title bar offers ids TITLEBAR_BACK (close) and TITLEBAR_SAVE (save and close), which onTitleBar
		// handles.
		TitleBarHelper.modifyTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), TitleBarHelper.TITLEBAR_BACK, TitleBarHelper.TITLEBAR_SAVE, TitleBarHelper.TITLEBAR_NONE);
	}
	
	protected boolean isTabletModeOnViewRecord()
	{
		// Both checks compare pane references; outside tablet mode the result is always false.
		if (isTabletMode() == false)
			return(false);

		// See if it's on the view activity
		if (m_cTabletActivity == getViewActivity())
			return(true);

		return(false);
	}

	protected boolean isTabletModeOnEditRecord()
	{
		if (isTabletMode() == false)
			return(false);

		// See if it's on the edit activity
		if (m_cTabletActivity == getEditActivity())
			return(true);

		return(false);
	}
	    
    @Override
	protected boolean onBack()
	{
    	// If we were in edit record mode then save the record
    	if (isTabletMode() == true &&
    		m_cTabletActivity != null &&
    		m_cTabletActivity == getEditActivity())
    	{
			// Unlike the title bar BACK button, which drops edits, leaving the screen with the
			// back key saves the edit pane first.
			getEditActivity().saveRecord();
			getEditActivity().m_bCopyRecord = false;
    	}
		
		return(super.onBack());
	}

    @Override
    protected void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
    	
        if (isTabletMode() == true)
	    {
	    	BaseViewActivity viewActivity = getViewActivity();
	    	BaseEditActivity editActivity = getEditActivity();
	    	String activityName = null;
	    	
	        // The shown pane is stored by class name, which onRestoreInstanceState matches against
	        // the view and edit panes' class names.
	        if (m_cTabletActivity != null)
	        {
	        	activityName = m_cTabletActivity.getClass().getName();
	            bundle.putString("stateTabletActivity", activityName);
	    	}

            // Record id and record type are saved whenever tablet mode is on, even with no pane
            // showing.
            bundle.putLong("stateTabletViewId", m_lViewRecordId);
            bundle.putInt("stateTabletRecordType", m_iTabletRecordType);
            
            // The isTabletMode key is written only when the edit pane is showing; restore needs it
            // together with tabletScreenEditMode to force tablet mode.
            if (activityName != null && 
                editActivity != null && 
                activityName.equalsIgnoreCase(editActivity.getClass().getName()) == true)
            {
    	        bundle.putBoolean("isTabletMode", isTabletMode());
            }
            
	        if (activityName != null && 
	            viewActivity != null && 
	            activityName.equalsIgnoreCase(viewActivity.getClass().getName()) == true)
	        {
	        	bundle.putBoolean("tabletScreenViewMode", true);
	        }
	        else if (activityName != null &&
	        	 	 editActivity != null && 
			 		 activityName.equalsIgnoreCase(editActivity.getClass().getName()) == true)
	        {
	        	bundle.putBoolean("tabletScreenEditMode", true);
	        }
	    }
        
        // Records the device-level tablet setting from DejaLink at save time into the inherited
        // m_bInTabletMode.
        m_bInTabletMode = DejaLink.isTabletMode(getContext());
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle b)
    {
    	if (b != null)
    	{
    		// Reset on each restore, so the force flag only survives when this saved state was in
    		// the edit pane.
    		m_bForceTabletMode = false;
    		// When the edit pane was open, tablet mode is forced, panes are built through
    		// createTabletModeActivities and the right layout is made visible, so the edit pane
    		// can be rebuilt even if the superclass would not report tablet mode.
    		if (b.getBoolean("isTabletMode") == true &&  
    			b.getBoolean("tabletScreenEditMode") == true)
    		{
    	    	m_bForceTabletMode = true;
	    		createTabletModeActivities();
	    		
	    		View f = null;
	    		f = findViewById(R.id.LinearLayoutRight);
	    		if (f != null)
	    			f.setVisibility(View.VISIBLE);
    		}
    	}
    	
    	if (isTabletMode() == true)
	    {
    		String activityName = null;
    		
    		// The saved record id and type default to 0 when the keys are absent.
    		m_lViewRecordId = b.getLong("stateTabletViewId", 0);
    		m_iTabletRecordType = b.getInt("stateTabletRecordType", 0);
    	    
    		activityName = b.getString("stateTabletActivity");
    		if (activityName != null)
    		{
	    		BaseViewActivity viewActivity = getViewActivity();
		    	BaseEditActivity editActivity = getEditActivity();
		    	
		        // The view pane is checked first; a stored name matching neither pane leaves the
		        // right side as it is.
		        if (viewActivity != null && 
		            activityName.equalsIgnoreCase(viewActivity.getClass().getName()) == true)
		        {
		        	showTabletViewRecord(m_lViewRecordId);
		        }
		        else if (editActivity != null && 
		        		 activityName.equalsIgnoreCase(editActivity.getClass().getName()) == true)
		        {
		        	showTabletEditRecord(m_lViewRecordId);
		        }
    		}
	    }
    	
    	super.onRestoreInstanceState(b);
    }
    
    @Override
	protected void onResume() 
    {
		super.onResume();
		
		// Make sure database is still available before we get started
		if (App.isDBAvailable() == false)
			finish();
		
		// Reload the category filter
		loadCategoryFilter();
		
		// Starts reading the list aloud on resume while the inherited launch flag is set.
		if (m_bLaunchTTSOnLaunch == true)
		{
			onTTSList();
		}
	}
            
	protected void onSwipeRightLeft(final int iPosition, int iDirection)
	{
		Log.d(TAG, "onSwipeRightLeft(" + iPosition + ", " + iDirection + ")");
		
		// In multi-select mode a left swipe opens the multi-select menu; a right swipe still runs
		// its normal action.
		if (isMultiSelectMode() == true && iDirection == SWIPE_LEFT)
		{
			showMultiSelectMenu();
		}
		else
		{
			// Preferences are stored as longs and cast to action codes. Example: swipeLeftAction
			// of 3 runs onSwipeEmail at once, while 0 asks the user every time.
			int iOption = (int)(iDirection == SWIPE_LEFT ? App.getPrefLong("swipeLeftAction", 0) : App.getPrefLong("swipeRightAction", 0));
			
			if (iOption == 0)
			{
				// No entry is preselected (-1); the chosen option's id is the action code, and
				// cancelling does nothing.
				showGenericSelection(getSwipeOptions(), -1, false, new SelectionDlgCallback()
				{
					@Override
					public void onResult(ArrayList<Object> selections, boolean[] aPreviousSelections, int iListSelectionTitle)
					{
						GenericOptionList.GenericOption option = null;
						
						if (selections != null &&
								selections.size() > 0)
						{
							option = (GenericOptionList.GenericOption)selections.get(0);
							if (option != null)
							{
								onSwipeOption(iPosition, (int)option.m_lID);
							}
						}
					}
					@Override
					public void onCancel()
					{
						
					}
				});
			}
			else
			{
				onSwipeOption(iPosition, iOption);
			}
		}
	}
	
	protected void onSwipeOption(int iPosition, int iOption)
	{
		try
		{
			// Codes 1 to 4 match the ids built in getSwipeOptions; 5 is reachable only through a
			// stored preference, and any other code does nothing.
			switch (iOption)
			{
				case 1:
					onSwipeCall(iPosition);
					break;
					
				case 2:
					onSwipeSMS(iPosition);
					break;
					
				case 3:
					onSwipeEmail(iPosition);
					break;
					
				case 4:
					onSwipeMap(iPosition);
				    break;
					
				case 5:
					onSwipeContextMenu(iPosition);
				    break;
			}
		}
		catch(Exception ex)
		{
			// Any failure in a swipe action is logged and swallowed so a swipe never ends the
			// activity.
			Log.e(TAG, "onSwipeOption()", ex);
		}
	}

	protected GenericOptionList.GenericOption[] getSwipeOptions()
	{
		ArrayList<GenericOptionList.GenericOption> options = new ArrayList<GenericOptionList.GenericOption>(); 
		
		// Add call
		options.add(new GenericOptionList.GenericOption(1, getString(R.string.action_call), R.drawable.contact_call_large));
		
		// Add SMS
		options.add(new GenericOptionList.GenericOption(2, getString(R.string.action_sms), R.drawable.contact_sms_large));
		
		// Add Email
		options.add(new GenericOptionList.GenericOption(3, getString(R.string.label_contact_email), R.drawable.menu_email));
		
		// Add Map
		options.add(new GenericOptionList.GenericOption(4, getString(R.string.map), R.drawable.map_large));
		
		// The four options here make the list non-empty, so this method returns an array of four.
		return(options.size() > 0 ? options.toArray(new GenericOptionList.GenericOption[options.size()]) : null);
	}

	protected void setupRightLeftSwipeListener()
	{
		getListView().setOnTouchListener(new View.OnTouchListener() 
		{
			// One gesture detector per listener, created on the first touch; m_iPosition holds the
			// row under the latest event.
			protected GestureDetector m_gestureDetector = null;
			protected int m_iPosition = 0;
			
			@Override
			public boolean onTouch(View view, MotionEvent event) 
			{
				if(m_gestureDetector == null)
				{
					m_gestureDetector = new GestureDetector(getContext(), new GenericGestureListener(getContext(), new GenericGestureListener.GestureListener()
					{
						@Override
						public void onPrevious()
						{
							onSwipeRightLeft(m_iPosition, SWIPE_LEFT);
						}
						
						@Override
						public void onNext()
						{
							onSwipeRightLeft(m_iPosition, SWIPE_RIGHT);
						}
					}));
				}
				
				// The position is updated before each event reaches the detector, so a fling
				// callback uses the row under the current event; pointToPosition gives
				// INVALID_POSITION when no row is there.
				m_iPosition = getListView().pointToPosition((int)event.getX(), (int)event.getY());
				// The detector's result decides whether the touch is consumed; unconsumed events
				// still reach the list, so scrolling and clicks keep working.
				return( m_gestureDetector.onTouchEvent(event) );
			}
		});		
	}
	
	protected void onSwipeContextMenu(int iPosition)
	{
		Log.d(TAG, "onSwipeContextMenu()");
		
		ListView listView = getListView();
		if (listView != null)
		{
			// The position is an adapter position, convert it to a child index
			View view = listView.getChildAt(iPosition - listView.getFirstVisiblePosition());
			
			// getChildAt only covers rows on screen. Example: first visible 20 and position 23
			// give child 3, while an off-screen or invalid position gives null and no menu.
			if (view != null)
				view.showContextMenu();
		}
	}
	
	protected void onSwipeCall(final int iPosition)
	{
		// With callMethod 0 and no CALL_PHONE permission, a request is made first; granting
		// retries the call, and denying sets callMethod to 1 and retries, which then skips this
		// branch.
		if (App.getPrefLong(getContext(), "callMethod") == 0 &&
			hasPermission("android.permission.CALL_PHONE") == false)
		{
			requestPermission("android.permission.CALL_PHONE", new Runnable() 
        	{
				@Override
				public void run() 
				{
					onSwipeCall(iPosition);
				}
        	},
        	new Runnable() 
        	{
				@Override
				public void run()
				{
					// Permission denied, switch the call method
					App.setPrefLong(getContext(), "callMethod", 1);
					onSwipeCall(iPosition);
				}
        	});
		}
		else
		{
			ArrayList<GenericOptionList.GenericOption> options = new ArrayList<GenericOptionList.GenericOption>();
			Cursor cursor = null;
			long lContactID = -1;

			Log.d(TAG, "onSwipeCall()");
		
			// Without a database there is nothing to look up.
			if (App.DB == null)
				return;
		
			// getContactID returns -1 here; subclasses map the row position to a contact id.
			lContactID = getContactID(iPosition);
		
			cursor = App.DB.getContact(lContactID);
			if (cursor != null)
			{
				if (cursor.moveToFirst() == true)
				{
					// Phone slots 1 to 10 are scanned; each non-empty number becomes an option
					// whose id is the slot and whose label comes from ContactViewActivity.
					for (int iPhone = 1; iPhone <= 10; iPhone++)
					{
						String sNumber = cursor.getString(CL_Tables.ClxContacts.getPhoneValueCol(iPhone));
						int iLabel = cursor.getInt(CL_Tables.ClxContacts.getPhoneLabelCol(iPhone));
						String sCustomLabel = cursor.getString(CL_Tables.ClxContacts.getPhoneCustomLabelCol(iPhone));

						if (sNumber != null &&
								sNumber.length() > 0)
						{
							String sLabel = ContactViewActivity.getPhoneLabel(iLabel, sCustomLabel, getContext());
				
							GenericOptionList.GenericOption option = new GenericOptionList.GenericOption(iPhone, sLabel);
							option.m_sSelection = sNumber;
							option.m_iIconID = R.drawable.contact_call;
							options.add(option);
						}
					}
				}

				cursor.close();
			}

			// If there is only one option we will call it without asking
			if (options.size() == 1)
			{
				// A contact with no numbers produces no call and no message.
				DejaLink.callNumber(getContext(), options.get(0).m_sSelection);
			}
			else if (options.size() > 1)
			{
				// With several numbers the first is preselected and the chosen option's number is
				// dialled.
				showGenericSelection(options, 0, false, new SelectionDlgCallback()
				{
					@Override
					public void onResult(ArrayList<Object> selections, boolean[] aPreviousSelections, int iListSelectionTitle)
					{
						GenericOptionList.GenericOption option = null;
				
						if (selections != null &&
								selections.size() >= 1)
						{
							option = (GenericOptionList.GenericOption)selections.get(0);
							if (option != null)
							{
								DejaLink.callNumber(getContext(), option.m_sSelection);
							}
						}
					}
					@Override
					public void onCancel()
					{
						
					}
				});
			}
		}
	}
	
	protected void onSwipeSMS(int iPosition)
	{
		Log.d(TAG, "onSwipeSMS()");
		
		if (App.DB == null)
			return;
		
		// The contact id from the subclass is passed to the inherited SMS handler; onSwipeEmail
		// does the same for email.
		onSendSMSToContact(getContactID(iPosition));
	}
	
	protected void onSwipeEmail(int iPosition)
	{
		Log.d(TAG, "onSwipeEmail()");
		
		if (App.DB == null)
			return;
		
		onSendEmailToContact(getContactID(iPosition));
	}

	protected void onSwipeMap(int iPosition)
	{
		ArrayList<GenericOptionList.GenericOption> options = new ArrayList<GenericOptionList.GenericOption>();
		Cursor cursor = null;
		long lContactID = -1;
		
		Log.d(TAG, "onSwipeMap()");
		
		if (App.DB == null)
			return;
		
		lContactID = getContactID(iPosition);
		
		cursor = App.DB.getContact(lContactID);
		if (cursor != null)
		{
			if (cursor.moveToFirst() == true)
			{
				// Address slots 1 to 3 are scanned for free-form text, following the same
				// one-opens, several-ask pattern as onSwipeCall.
				for (int iAddress = 1; iAddress <= 3; iAddress++)
				{
					String sAddress = cursor.getString(CL_Tables.ClxContacts.getAddressFreeformAddressCol(iAddress));
					int iLabel = cursor.getInt(CL_Tables.ClxContacts.getAddressLabelCol(iAddress));
					
					if (sAddress != null &&
						sAddress.length() > 0)
					{							
				        String sLabel = ContactViewActivity.getAddressLabel(iLabel, getContext());
				        
			            GenericOptionList.GenericOption option = new GenericOptionList.GenericOption(iAddress, sLabel);
			            option.m_sSelection = sAddress;
			            option.m_iIconID = R.drawable.map;
			            options.add(option);
					}
				}
			}
			
			cursor.close();
		}
        
      	// If there is only one option we will open it without asking
        if (options.size() == 1)
        {
        	// With no address nothing happens; with several, the first is preselected in the
        	// selection dialog.
        	launchMap(options.get(0).m_sSelection);
        }
        else if (options.size() > 1)
        {
			showGenericSelection(options, 0, false, new SelectionDlgCallback()
			{
				@Override
				public void onResult(ArrayList<Object> selections, boolean[] aPreviousSelections, int iListSelectionTitle)
				{
					GenericOptionList.GenericOption option = null;
					
					if (selections != null &&
							selections.size() >= 1)
					{
						option = (GenericOptionList.GenericOption)selections.get(0);
						if (option != null)
						{
							launchMap(option.m_sSelection);
						}
					}
				}
				@Override
				public void onCancel()
				{
					
				}
			});
        }
	}
	
	protected String getNote(long lRecordID)
	{
		// No note by default, which keeps copy note hidden in adjustContextMenu and makes
		// onCopyNote do nothing.
		return(null);
	}
	
    @Override
    protected boolean onMenuItem(int iID)
    {
    	// The context record id is read before the superclass runs and is the one the copy note
    	// action uses.
    	long 				lID  = m_lContextRecordID;
    	int  				iRow = m_iLastContextRecordPosition;
    	// The superclass runs first, and the cases below set the result to true whatever it
    	// returned.
    	boolean 			bResult = super.onMenuItem(iID);
    	
    	switch(iID)
    	{
			case R.id.item_menu_select_multiple:
				enableMultiSelectMode(true);
				bResult = true;
				break;
			    	
	    	case R.id.item_menu_categories:
	    		showDialog(DIALOG_CATEGORY_FILTER);
	    		bResult = true;
	    		break;
	    		
			case R.id.item_menu_tts_list:
				onTTSList();
				bResult = true;
				break;
				
	    	case R.id.item_menu_copynote:
	    		onCopyNote(lID);
	    		bResult = true;
	    		break;
    	}
    	
    	// Ids still unhandled in tablet mode are passed to whichever pane is showing, the view
    	// pane first.
    	if (bResult == false && 
    		isTabletMode() == true)
    	{
    		if (m_cViewActivity != null &&
    			isTabletModeOnViewRecord() == true)
    		{
    			bResult = m_cViewActivity.onMenuItem(iID);
    		}
    		else if (m_cEditActivity != null &&
    				 isTabletModeOnEditRecord() == true)
    		{
    			bResult = m_cEditActivity.onMenuItem(iID);
    		}
    	}
    	
    	return(bResult);
    }
    
	@Override
	protected boolean isTabletActivityResult(int iRequestCode)
	{
		// Every request code counts as a tablet result except ACTIVITY_CATEGORYPICKER. That code counts only while
		// the edit pane is showing.
		boolean bResult = true;
		
		switch(iRequestCode)
		{
			case ACTIVITY_CATEGORYPICKER:
				bResult = (m_cTabletActivity == getEditActivity());
				break;
		}
		
		return(bResult);
	}

	@Override
	protected boolean onCopy(int type, long lID)
	{
		// A copy is an edit opened with the extraCopyRecord flag set in its extras.
		Bundle extra = new Bundle();
		extra.putBoolean("extraCopyRecord", true);
		
		return(onEdit(type, lID, extra));
	}
	
	@Override
	protected void onCategoryAdd(String sCategory)
	{
		// Implemented in child classes
	}
	
	@Override
	protected void onChangeRecordCategories(int iRecType, String[] categories)
	{
	}
	
	protected void refreshList()
	{
		// The no-argument form always requeries.
		refreshList(true);
	}
	
	protected abstract void refreshList(boolean bRequery);
	
	@Override
    protected void onStop()
    {	
    	super.onStop();
    	
    	// The cursor is only deactivated, so onRestart can requery it instead of building a new
    	// one.
    	Cursor cursor = getCursor();
    	if (cursor != null)
    		cursor.deactivate();
    	
    	// Detaches this activity's listener from the shared TTS helper so a stopped screen gets no
    	// progress callbacks.
    	if (App.m_cTTSHelper != null)
    	{
    		App.m_cTTSHelper.removeOnTTSProgressListener(m_cOnTTSProgressListener);
    	}
    }
    
    @Override
    protected void onRestart()
    {
    	super.onRestart();
    	
    	try
    	{
	    	Cursor cursor = getCursor();
	    	
	    	// A closed cursor cannot be requeried, so it is treated as missing and the list is
	    	// rebuilt.
	    	if (cursor != null && cursor.isClosed() == true)
	    		cursor = null;
	    	
    		// Reinitializes the application database if it is gone by the time the activity
    		// restarts.
    		if (App.DB == null)
    			App.initialize(getContext());
	
	    	if (cursor != null)
	    	{
	    		// Re-query if possible
	    		try
	    		{
		        	// A failed requery drops the cursor, which leads to a full refreshList below.
		        	cursor.requery();
		    		cursor.moveToFirst();
	    		}
	    		catch(Exception ex)
	    		{
	    			cursor = null;
	    		}
	    	}
	    	
	    	if (cursor != null)
	    	{
		    	// After a successful requery the cursor-backed adapters are told to redraw their
		    	// rows.
		    	ListAdapter listAdapter = getListAdapter();
		    	if (listAdapter != null &&
		    		listAdapter instanceof SimpleCursorAdapter)
		    	{
		    		((SimpleCursorAdapter)listAdapter).notifyDataSetChanged();
		    	}
		    	
		    	ExpandableListAdapter treeAdapter = getExpandableListAdapter();
		    	if (treeAdapter != null &&
		    		treeAdapter instanceof SimpleCursorTreeAdapter)
		    	{
		    		((SimpleCursorTreeAdapter)treeAdapter).notifyDataSetChanged();
		    	}
	    	}
	    	else
	    		refreshList();
    	}
    	catch(Exception ex)
    	{
    		// Errors are logged without the exception so restart goes on.
    		Log.e(TAG, "onRestart()");
    	}
    }
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	
    	try
    	{
	    	// The cursor is closed when the activity is destroyed; errors are ignored.
	    	Cursor cursor = getCursor();
	    	if (cursor != null)
	    		cursor.close();
    	}
    	catch(Exception ex)
    	{
    	}
    }

    /////////////////////////////////////////////////////////////////////
    // Text To Speech
    /////////////////////////////////////////////////////////////////////
	protected void onTTSList()
	{
		if (App.DB == null)
			return;
		
		Log.d(TAG, "onTTSList()");
		
		// The helper is created with the application context and shared through App; without it,
		// speech is skipped.
		App.initializeTTS(getApplicationContext());    		
		if (App.m_cTTSHelper == null)
			return;
		
		// The listener is built once and reused. Example: with 10 entries loaded, any progress
		// leaves 10 or fewer remaining and fetches the next batch at once; with 20, the fetch
		// waits until index 10.
		if (m_cOnTTSProgressListener == null)
		{
			m_cOnTTSProgressListener = new TTSHelper.OnTTSProgressListener()
			{
				@Override
				public void onTTSProgress(int iCurrentIndex, int iLength)
				{
					if ((iLength - iCurrentIndex) <= TTS_RETRIEVE_COUNT)
						onAddToTTSList();
				}

				@Override
				public void onTTSComplete()
				{
					onAddToTTSList();
				}
			};
		}
	
		// Each start reads from the first entry, and the end-of-list flag is cleared.
		m_iTTSLastIndex = 0;
		m_bTTSRetrievedLast = false;
		ArrayList<String> ttsList = getTTSForList(m_iTTSLastIndex, TTS_RETRIEVE_COUNT);
		if (ttsList != null &&
			ttsList.size() > 0)
		{
			// The offset grows by the count actually returned, which may be smaller than the batch
			// size.
			m_iTTSLastIndex += ttsList.size();

    		// Current speech is stopped before the text is replaced and playback restarts from the
    		// new list.
    		if (App.m_cTTSHelper.isSpeaking() == true)
    			App.m_cTTSHelper.stop();
    		
			App.m_cTTSHelper.setText(ttsList);

			App.m_cTTSHelper.addOnTTSProgressListener(m_cOnTTSProgressListener);

			App.m_cTTSHelper.start();
			showTTSDialog();
		}
		else
		{
			Log.d(TAG, "onTTSList() No list data, unable to perform TTS");
			// With no text, no speech starts and no dialog shows, and later batch requests are
			// blocked.
			m_bTTSRetrievedLast = true;
		}
	}

	protected void onAddToTTSList()
	{
		// Once a fetch has come back empty, later progress and completion events do nothing.
		if (m_bTTSRetrievedLast == true)
			return;
		
		if (App.m_cTTSHelper != null)
		{
			ArrayList<String> ttsList = getTTSForList(m_iTTSLastIndex, TTS_RETRIEVE_COUNT);
			if (ttsList != null &&
				ttsList.size() > 0)
			{
				// The playback index is saved, the new batch appended, and the index restored
				// after setText. Example: at index 7 of 10, adding 10 more gives 20 entries with
				// playback still at 7.
				int iIndex = App.m_cTTSHelper.getIndex();
				ArrayList<String> existing = App.m_cTTSHelper.getText();
				boolean bStopped = false;
				
				// If speech was playing it is stopped for the update and started again afterwards;
				// if it had ended, it stays stopped.
				existing.addAll(ttsList);
				m_iTTSLastIndex += ttsList.size();
				
				// Stop if we are playing
				if (App.m_cTTSHelper.isSpeaking() == true)
				{
					App.m_cTTSHelper.stop();
					bStopped = true;
				}
				
				App.m_cTTSHelper.setText(existing);
				App.m_cTTSHelper.setIndex(iIndex);
				
				// If we were playing then start back up
				if (bStopped == true)
					App.m_cTTSHelper.start();
			}
			else
			{
				m_bTTSRetrievedLast = true;
			}
		}
	}
	
	protected ArrayList<String> getTTSForList(int iOffset, int iCount)
	{
		// Returns null by default, so onTTSList logs that there is no data and does nothing.
		return(null);
	}
    
	@Override
	public long getAddDate()
	{
		return(0);
	}
	
    /////////////////////////////////////////////////////////////////////
    // Implementations
	/////////////////////////////////////////////////////////////////////    
	protected boolean isNoteSet(long lID)
	{
		String sNote = getNote(lID);
		// True only for a non-null note with at least one character.
		return(sNote == null || sNote.length() <= 0 ? false : true);
	}
	
    protected void onCopyNote(long lID)
    {
    	String sNote = null;
    	
    	sNote = getNote(lID);
    	// An empty or missing note copies nothing and shows no toast.
    	if (sNote == null || sNote.length() <= 0)
    		return;
    	
    	App.copyToClipboard(getContext(), sNote);
    	DejaLink.toastMessage(getContext(), getString(R.string.note_copied));
    }
    
	@Override
	protected void onRecordAdded(int iRecType)
	{
		// After the superclass, the list is requeried only when the added record's type matches
		// this list's type and is not type 2.
		super.onRecordAdded(iRecType);
		
		// Refresh list if necessary
		if (getRecordType() == iRecType &&
			iRecType != 2)
		{
			refreshList(true);
		}
	}

	protected BaseViewActivity getViewActivity()
	{
		return(m_cViewActivity);
	}

	protected BaseEditActivity getEditActivity()
	{
		return(m_cEditActivity);
	}
	
	protected long getContactID(int iPosition)
	{
		// Default of -1 for lists whose rows are not contacts.
		return(-1);
	}
    
	protected abstract int getViewLayoutId();
	protected abstract int getEditLayoutId();
	
    @Override
	protected boolean isTabletMode()
	{
    	// The forced flag set during restore takes priority over the superclass result.
    	if (m_bForceTabletMode == true)
    		return(true);
    	
		return(super.isTabletMode());
	}
    
    protected void updateTabletModeActivities()
    {
    	// Passes the current theme id to both panes; a pane's handler is set only if it has none,
    	// so an existing handler is kept.
    	if (m_cViewActivity != null)
    		m_cViewActivity.m_iThemeID = m_iThemeID;
    	
    	if (m_cEditActivity != null)
    		m_cEditActivity.m_iThemeID = m_iThemeID;
    		
		if (m_cEditActivity != null &&
    		m_cEditActivity.m_handler == null)
    	{
    		m_cEditActivity.m_handler = m_handler;
    	}
		
		if (m_cViewActivity != null &&
	    		m_cViewActivity.m_handler == null)
		{
			m_cViewActivity.m_handler = m_handler;
		}
   }
    
    /**
     * Empty hook that subclasses override to create the panes; onRestoreInstanceState calls it
     * before forcing tablet mode.
     */
    protected void createTabletModeActivities()
    {
    }

    protected int getMenuId()
	{
    	// onCreateOptionsMenu checks this id against the main menu to decide whether to force
    	// items visible.
    	return(R.menu.base_list);
	}
    
	@Override
	protected String[] getCategories(int iRecType)
	{
		return(null);
	}
	
	/**
	 * ArrayAdapter that keeps its context, a table from header text to integers, and three text
	 * style ids chosen by updateStyle.
	 */
	public static class BaseArrayAdapter<T> extends ArrayAdapter<T>
	{
		protected Context 	m_context = null;
		/**
		 * The header table is cleared by resetHeaders, including once from the constructor.
		 */
		protected Hashtable<String, Integer> m_hashHeaders = new Hashtable<String, Integer>();
 		protected int		m_iStyle = 0;
		protected int		m_iStyleBold = 0;
		protected int		m_iStyleSmall = 0;

		/**
		 * The style ids stay 0 until updateStyle is called.
		 */
		public BaseArrayAdapter(Context context, int textViewResourceId, List<T> objects)
		{
			super(context, textViewResourceId, objects);
			
			m_context = context;
			
			resetHeaders();
		}
		
		protected void resetHeaders()
		{
			if (m_hashHeaders != null)
				m_hashHeaders.clear();
		}
		
		protected void updateStyle(int iSkin)
		{
			// Business, TypeA and Delightful skins each set plain, bold and small style ids; any
			// other skin value falls back to the Business styles.
			switch (iSkin)
			{
				case DisplaySize.DISPLAYSIZE_BUSINESS:
					m_iStyleBold = R.style.BusinessThemeBold;
					m_iStyle = R.style.BusinessTheme;
					m_iStyleSmall = R.style.BusinessTheme_Small;
					break;
					
				case DisplaySize.DISPLAYSIZE_TYPEA:
					m_iStyleBold = R.style.TypeAThemeBold;
					m_iStyle = R.style.TypeATheme;
					m_iStyleSmall = R.style.TypeATheme_Small;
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
	}
}
