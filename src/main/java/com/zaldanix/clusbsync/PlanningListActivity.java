/*
 * Shows a fixed four-entry planning menu and opens a separate list screen for whichever entry is
 * tapped. setupAdapter builds PlanningOption records and hands them to PlanningAdapter. It wires
 * item clicks so the adapter's item ID reaches onPlanningOption, which switches on that ID to
 * start the matching activity. onCreate builds the view only after App.initialize succeeds, or
 * when an encrypted database is still waiting for its password. Because the entries are constant,
 * refreshList has nothing to reload.
 */
package com.zaldanix.clusbsync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class PlanningListActivity extends BaseListActivity
{
	private final static String TAG            = "PlanningListActivity";

	/**
	 * Option IDs are distinct and non-zero, because getItemId returns 0 for a missing item and
	 * onPlanningOption must then match none of them.
	 */
	private final static int    ID_MISSION     = 1;
	private final static int    ID_VALUES      = 2;
	private final static int    ID_GOALS       = 3;
	private final static int    ID_COMPASS     = 4;

	/**
	 * One menu row: the ID dispatched on click, the label shown, and the drawable resource used
	 * for its icon.
	 */
	private static class PlanningOption
	{
		public PlanningOption()
		{
		}
		public PlanningOption(long ID, String sName, int nIconResource) 
		{
			this.ID           = ID;
			this.Name         = sName;
			this.IconResource = nIconResource;
		}
		public long ID           = 0;
		public String Name       = null;
		public int IconResource  = 0;
	}
	
    /**
     * Adapts the option list to the row layout; the list reference is held as given, and a null
     * list behaves as an empty one.
     */
    private static class PlanningAdapter extends BaseAdapter
    {
    	public PlanningAdapter(Context context, ArrayList<PlanningOption> arrayOptions)
    	{
    		m_cContext  = context;
    		m_arrayOptions = arrayOptions;
    	}
    	
        public int getCount()
        {
            return m_arrayOptions != null ? m_arrayOptions.size() : 0;
        }
        
        /**
         * Returns null for a null list or for a position outside 0..size-1, such as position 4
         * with four options, so callers must check for null.
         */
        public Object getItem(int position)
        {
        	if(m_arrayOptions != null && position > -1 && position < m_arrayOptions.size())
        		return m_arrayOptions.get(position);
        	else
        		return null;
        }
        
        /**
         * Reports the option's own ID rather than its position, so the first row yields 1
         * (ID_MISSION) instead of 0; an unknown position yields 0.
         */
        public long getItemId(int position)
        {
        	PlanningOption cItem = (PlanningOption)getItem(position);
        	if(cItem != null) return cItem.ID;
        	return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
       		View v = null;
       		
       		// Reuses a recycled row when one is given; the font update runs only on freshly
       		// inflated rows, since a recycled row already carries it.
       		if(convertView != null)
       			v = convertView;
       		else
       		{
       			v = View.inflate(getContext(), R.layout.planning_list_item, null);
       			BaseActivity.updateFont((TextView)v.findViewById(R.id.textViewName));
       		}
       		
       		PlanningOption cOption = (PlanningOption)getItem(position);
       		// A null option leaves the row's previous text and icon in place.
       		if(cOption != null)
       		{
       			((TextView)v.findViewById(R.id.textViewName)).setText(cOption.Name);
       			((ImageView)v.findViewById(R.id.imageViewIcon)).setImageResource(cOption.IconResource);
       		}
       		
       		return v; 
        }
        
        private Context getContext()
        {
        	return m_cContext;
        }
        
        private Context m_cContext = null;
        private ArrayList<PlanningOption> m_arrayOptions = null;
    } 
	
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        // Tablet companion activities are created before the view is built, so that setupAdapter
        // can show them.
        if(isTabletMode())
            createTabletModeActivities();
        
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Ensure we are initialized
        if(App.initialize(this) == false)
        {
            // Check one more time in case we are waiting on a password
            if(ClSqlDatabase.useEncryption(getContext()) == true)
            {
                // With an encrypted database, initialization can fail only because no password has
                // been entered yet, so the screen is still built and the password prompt follows.
                initializeView();
                verifyEncryptionPassword();
            }
            else
            {
                // Without a usable database the activity closes, and a toast says that storage is
                // unavailable.
                this.finish();
                Log.d(TAG, "DejaLink.initialize() failed, sdcard likely not available");
                DejaLink.toastMessage(getContext(), getContext().getString(R.string.sync_error_sdcard_not_available));
            }
            return;
        }
        
        initializeView();
	}
	
    protected void initializeView()
    {
        super.initializeView();
        
    	setContentView(R.layout.planning_list);
       	TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, TitleBarHelper.APPLICATION_PLANPLUS_PLANNING);
       	
       	if(isTabletMode() == false)
           findViewById(R.id.LinearLayoutRight).setVisibility(View.GONE);
       	
       	setupListItemContextMenu();
       	
       	getListView().setFastScrollEnabled(true);

       	registerForContextMenu(findViewById(R.id.LinearLayoutLeft));
    	
        // Setup our adapter
        setupAdapter();
    }
    
    @Override 
    protected void onResume()
    {
        super.onResume();

        // The last-screen preference is saved only once the database is open.
        if(App.DB == null) return;

        App.setPrefStr("lastScreen", PlanningListActivity.class.getName());
    } //onResume()
   
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    { 
    	return onMenuItem(item.getItemId());
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The search key opens search and is still passed on to the base class.
        if(keyCode == KeyEvent.KEYCODE_SEARCH)
            onShowSearch();
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onOptions()
    {
    	super.onOptions();

    	// When alternate context items are set, an options screen is started; otherwise the left
    	// pane's context menu, registered in initializeView, is opened.
    	if(m_arrayAlternateContextItems != null)
            startActivity(new Intent(getContext(), MemosOptionsActivity.class));
    	else
            openContextMenu(findViewById(R.id.LinearLayoutLeft));
    }
    
    protected void setupAdapter()
    {
        try
        {
            // In tablet mode the record pane is shown only while no tablet activity exists yet.
            if(App.DB != null && isTabletMode() == true && m_cTabletActivity == null)
                showTabletViewRecord(m_lViewRecordId);
            
            // The order of these additions fixes the order of the rows on screen.
            ArrayList<PlanningOption> arrayOptions = new ArrayList<PlanningOption>();
            arrayOptions.add(new PlanningOption(ID_MISSION, getString(R.string.planning_mission), R.drawable.planning_mission));
            arrayOptions.add(new PlanningOption(ID_VALUES,  getString(R.string.planning_values),  R.drawable.planning_values));
            arrayOptions.add(new PlanningOption(ID_GOALS,   getString(R.string.planning_goals),   R.drawable.planning_goals));
            arrayOptions.add(new PlanningOption(ID_COMPASS, getString(R.string.planning_compass), R.drawable.planning_compass));

            PlanningAdapter adapter = new PlanningAdapter(getContext(), arrayOptions);

            setListAdapter(adapter);
            
            getListView().setOnItemClickListener( new AdapterView.OnItemClickListener()
            {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id)
                {
                	// Here id comes from PlanningAdapter.getItemId, so it is the option ID and not
                	// the list position.
                	onPlanningOption(id);
                }
            });
            
            setupRightLeftSwipeListener();

            // Set our default key mode
            setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);
        }
        catch(Exception ex)
        {
            Log.e(TAG, "setupCursorAndListView()", ex);
        }
    }
    
	/**
	 * The option list never changes after setupAdapter, so there is nothing to refresh.
	 */
	@Override
	protected void refreshList(boolean bForceCreate)
	{
	}

    @Override
    protected int getEditLayoutId() 
    {
        return R.layout.memo;
    }

    @Override
    protected int getMenuId() 
    {
        return R.menu.mainmenu;
    }

    @Override
    protected int getViewLayoutId()
    {
        return R.layout.memo_view;
    }
	
    /**
     * Fills the view and edit slots used in tablet mode, then has the base class update them.
     */
    @Override
    protected void createTabletModeActivities()
    {
        m_cViewActivity = new MemoViewActivity();
        m_cEditActivity = new MemoActivity();
        
        updateTabletModeActivities();
    }
    
    public static Intent getLaunchIntent(Context cContext)
    {
        return new Intent(cContext, PlanningListActivity.class);
    }

    /**
     * Casting the long ID to int loses nothing for the four option IDs; any other value, such as
     * 0, falls through with no action.
     */
    private void onPlanningOption(long lID)
    {
    	switch((int)lID)
    	{
    	case ID_MISSION: onPlanningMission(); break;
    	case ID_VALUES:   onPlanningValues(); break;
    	case ID_GOALS:     onPlanningGoals(); break;
    	case ID_COMPASS: onPlanningCompass(); break;
    	}
    }
    
    private void onPlanningMission()
    {
        startActivity(MissionsListActivityPlanPlus.getLaunchIntent(getContext()));
    }
    
    private void onPlanningValues()
    {
        startActivity(ValuesListActivityPlanPlus.getLaunchIntent(getContext()));
    }
    
    private void onPlanningGoals()
    {
        startActivity(GoalsListActivityPlanPlus.getLaunchIntent(getContext()));
    }
    
    /**
     * The compass entry opens the roles list.
     */
    private void onPlanningCompass()
    {
        startActivity(RolesListActivityPlanPlus.getLaunchIntent(getContext()));
    }
}
