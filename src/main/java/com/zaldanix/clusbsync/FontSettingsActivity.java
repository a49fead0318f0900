/*
 * A settings screen where the user picks the app font, text sizes for list, view and edit screens,
 * and a monospace option for notes. initializeView fills the spinners and wires their listeners,
 * loadSettings copies stored values into them, and saveSettings writes them back inside one
 * database transaction. A global size spinner tracks the three per-type spinners: choosing a
 * global size copies it to all three and stores it at once for the TYPE_OTHER screens, and when
 * the three agree they set the global spinner in turn. DisplayEntry.getAll is the table of screens
 * and their types that every size lookup and save walks through.
 */
package com.zaldanix.clusbsync;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class FontSettingsActivity extends BaseOptionsActivity
{
    private static final String TAG = "FontSettingsActivity";
	private SettingsSpinner m_spinnerFont = null;
	private SettingsSpinner m_spinnerDisplaySize = null;
	private SettingsSpinner m_spinnerList = null;
	private SettingsSpinner m_spinnerView = null;
	private SettingsSpinner m_spinnerEdit = null;
    private SettingsClickable m_advanced = null;
    private SettingsCheckBox m_checkNoteMonospace = null;
    
    /**
     * Categories stored in DisplayEntry.iType. The first three each have a spinner; TYPE_OTHER
     * screens (day view, week view, widget) have none and only follow the global size.
     */
    public static final int TYPE_LIST = 0;
    public static final int TYPE_VIEW = 1;
    public static final int TYPE_EDIT = 2;
    public static final int TYPE_OTHER = 3;

    protected void initializeView()
    {
        super.initializeView();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.font_settings);
        
        TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, TitleBarHelper.APPLICATION_OPTIONS_FONT);
                
		//------------------------------------
		// Font
		//------------------------------------
        m_spinnerFont = (SettingsSpinner)findViewById(R.id.SpinnerFont);
        // Option ids are font codes; the chosen id goes to the "font" preference and to
        // BaseActivity.loadFont.
        m_spinnerFont.addOption(getContext().getString(R.string.font_system), 0L, getFont(getContext(), 0, false));
        
        // Plan Plus users get font id 7 in this slot, and others get id 5, which is also the
        // default loadSettings uses when "font" is unset.
        if (App.isPlanPlus(getContext()))
        	m_spinnerFont.addOption(getContext().getString(R.string.font_open_sans), 7L, getFont(getContext(), 7, false));
    	else
    		m_spinnerFont.addOption(getContext().getString(R.string.font_dejaoffice), 5L, getFont(getContext(), 5, false));

        // The three extra fonts appear only when the "showMoreFonts" preference is exactly 1.
        if (App.getPrefLong("showMoreFonts", 0) == 1)
        {
        	m_spinnerFont.addOption(getContext().getString(R.string.font_monospace), 2L, getFont(getContext(), 2, false));
        	m_spinnerFont.addOption(getContext().getString(R.string.font_sansserif), 4L, getFont(getContext(), 4, false));
        	m_spinnerFont.addOption(getContext().getString(R.string.font_serif), 3L, getFont(getContext(), 3, false));
        }

        m_spinnerFont.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
        {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
            	// Without a database the preference cannot be written, so the selection is
            	// ignored.
            	if (App.DB == null)
            		return;
            	
            	long lNewID = m_spinnerFont.getItemLong(position);
            	// The save and restart happen only when the chosen id differs from m_lFontID;
            	// picking the same id again does nothing.
            	if (lNewID != m_lFontID)
            	{
                	App.setPrefLong("font", m_spinnerFont.getItemLong(position));
                	BaseActivity.loadFont(getContext(), (int)m_spinnerFont.getItemLong(position));
                	
                	// Finishing and relaunching with the same intent rebuilds this screen so it
                	// shows the newly loaded font.
                	finish();
                	startActivity(getIntent());
            	}
            }

            public void onNothingSelected(AdapterView<?> parent) 
            {
            }
        });
        
		//------------------------------------
		// Display Size
		//------------------------------------
        m_spinnerList = (SettingsSpinner)findViewById(R.id.SpinnerList);        
        m_spinnerList.addDisplayOptions(this);
        // Custom has id 0, meaning the screens do not share one size; every size listener ignores
        // id 0. Starting on Custom holds until loadSettings sets real values.
        m_spinnerList.addOption(getString(R.string.custom), 0L);
        m_spinnerList.setOption(0L);
        
        m_spinnerView = (SettingsSpinner)findViewById(R.id.SpinnerView);
        m_spinnerView.addDisplayOptions(this);
        m_spinnerView.addOption(getString(R.string.custom), 0L);
        m_spinnerView.setOption(0L);
        
        m_spinnerEdit = (SettingsSpinner)findViewById(R.id.SpinnerEdit);
        m_spinnerEdit.addDisplayOptions(this);
        m_spinnerEdit.addOption(getString(R.string.custom), 0L);
        m_spinnerEdit.setOption(0L);
                
		//------------------------------------
		// Display Size Global
		//------------------------------------
        m_spinnerDisplaySize = (SettingsSpinner)findViewById(R.id.SpinnerDisplaySize);        
        // Same option list as the per-type spinners, so any size id chosen here also exists in
        // them.
        m_spinnerDisplaySize.addDisplayOptions(this);
        m_spinnerDisplaySize.addOption(getString(R.string.custom), 0L);
        m_spinnerDisplaySize.setOption(0L);
        m_spinnerDisplaySize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
        {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
            	// Picking Custom (0) leaves the per-type spinners and the stored sizes untouched.
            	int iSize = (int)m_spinnerDisplaySize.getItemLong(position);
            	if (iSize == 0)
            		return;

            	m_spinnerList.setOption((long)iSize);
            	m_spinnerView.setOption((long)iSize);
            	m_spinnerEdit.setOption((long)iSize);
            	
            	// The TYPE_OTHER screens have no spinner, so their size is stored right away;
            	// areAllSettingsSame later reads it through getSetting(TYPE_OTHER).
            	setOtherSize(iSize);
            }

            public void onNothingSelected(AdapterView<?> parent) 
            {
            }
        });
        
        m_spinnerList.setOnItemSelectedListener(new SpinnerSelectedListener(m_spinnerList));
        m_spinnerView.setOnItemSelectedListener(new SpinnerSelectedListener(m_spinnerView));
        m_spinnerEdit.setOnItemSelectedListener(new SpinnerSelectedListener(m_spinnerEdit));
        
        // Advanced
        m_advanced = (SettingsClickable)findViewById(R.id.ButtonAdvanced);
        // Advanced opens per-screen sizing; onResume re-checks the sizes afterwards and drops the
        // global spinner to Custom if they no longer agree.
        m_advanced.setOnClickListener(new View.OnClickListener()
        {
			@Override
            public void onClick(View v)
            {
				Intent intent = new Intent(FontSettingsActivity.this, DisplaySizeActivity.class);
                startActivity(intent);
            }        	
        });
        
        m_checkNoteMonospace = (SettingsCheckBox)findViewById(R.id.CheckBoxNoteMonospace);

    }

    protected void loadSettings()
    {
        Log.d(TAG, "loadSettings()");
        super.loadSettings();
        
        if (App.DB == null)
        	return;

        m_spinnerFont.setOption(App.getPrefLong("font", 5));
        
        // getSetting yields 0 when screens of that type store different sizes, which selects
        // Custom.
        m_spinnerList.setOption(getSetting(TYPE_LIST));
        m_spinnerView.setOption(getSetting(TYPE_VIEW));
        m_spinnerEdit.setOption(getSetting(TYPE_EDIT));
        
        // The global spinner shows the list size only when every group agrees, and otherwise shows
        // Custom.
        if (areAllSettingsSame() == true)
        	m_spinnerDisplaySize.setOption(m_spinnerList.getSelectedItemLong());
        else
        	m_spinnerDisplaySize.setOption(0L);

        // Only a stored value of 1 counts as checked; any other value leaves the box clear.
        m_checkNoteMonospace.setChecked((App.getPrefLong("noteMonospaceFont") == 1) ? true : false);
    }

    protected void saveSettings()
    {
    	super.saveSettings();    	
    	if (App.DB == null)
    		return;

    	// All preference writes below sit between beginTransaction and endTransaction, and
    	// checkCommitPrefs(true) runs only after the transaction ends.
    	App.DB.beginTransaction();
    	App.setPrefLong("font", m_spinnerFont.getSelectedItemLong());
    	
    	int iSize = (int)m_spinnerDisplaySize.getSelectedItemLong();

    	// When every group agrees, all 21 entries get the global size, including TYPE_OTHER;
    	// otherwise each per-type spinner is saved on its own.
    	if (areAllSettingsSame() == true)
    	{
    		Log.d(TAG, "Saving global: " + iSize);
    		ArrayList<DisplayEntry> displayEntries = DisplayEntry.getAll();
    		
    		for (int x=0; x<displayEntries.size(); x++)
    		{
    			DisplayEntry entry = displayEntries.get(x);
    			// Three storage keys: a preference name for the widget, the class with index 1 for
    			// CalendarDay, and the class with index 0 for the rest. CalendarDay and
    			// CalendarWeek share EventsWeekViewActivity and differ only by that index.
    			if (entry.sPrefName != null && entry.sPrefName.length() > 0)
    				DejaLink.saveDisplaySize(entry.sPrefName, iSize);
    			else if (entry.resId == R.id.CalendarDay)
    				DejaLink.saveDisplaySize(entry.cClass, iSize, 1);
    			else
    				DejaLink.saveDisplaySize(entry.cClass, iSize, 0);
    		}
    		
        	// Get rid of any previous display size entry types
            DejaLink.clearDisplaySizes(getContext());            
            // This runs after the clearDisplaySizes call and the per-screen saves, and stores the
            // global size under DISPLAYSIZE_KEY_ALL.
            DejaLink.saveDisplaySize(DejaLink.DISPLAYSIZE_KEY_ALL, iSize);
    	}
    	else
    	{
    		// The individual path never writes TYPE_OTHER entries; those keep whatever
    		// setOtherSize or earlier saves stored.
    		Log.d(TAG, "Saving individual: " + m_spinnerList.getSelectedItemLong());
    		saveType(m_spinnerList, TYPE_LIST);
    		saveType(m_spinnerView, TYPE_VIEW);
    		saveType(m_spinnerEdit, TYPE_EDIT);
    	}
    	
    	App.setPrefLong("noteMonospaceFont", m_checkNoteMonospace.isChecked() ? 1L : 0L);
    	
    	App.DB.endTransaction();
    	App.DB.checkCommitPrefs(true);
    }
    
    /**
     * Stores a spinner's size for every entry of one type. Custom (0) returns early, which keeps
     * that type's mixed sizes. It is only called with TYPE_LIST, TYPE_VIEW or TYPE_EDIT, none of
     * which hold CalendarDay, so index 0 is always used.
     */
    private void saveType(SettingsSpinner spinner, int iType)
    {
    	int iSize = (int)spinner.getSelectedItemLong();
    	if (iSize == 0)
    		return;
    	
		ArrayList<DisplayEntry> displayEntries = DisplayEntry.getAll();
		for (int x=0; x<displayEntries.size(); x++)
		{
			DisplayEntry entry = displayEntries.get(x);
			if (entry.iType == iType)
			{
				if (entry.sPrefName != null && entry.sPrefName.length() > 0)
					DejaLink.saveDisplaySize(entry.sPrefName, iSize);
				else
					DejaLink.saveDisplaySize(entry.cClass, iSize, 0);
			}
		}
    }
    
    /**
     * True only when the three spinners match, match the stored TYPE_OTHER size, and both week
     * view slots (index 1 and 0) store the list size. getSetting reads both EventsWeekViewActivity
     * entries with index 0, so the explicit index 1 check covers the day slot. Example: all
     * spinners at 3 but index 1 stores 2 gives false.
     */
    private boolean areAllSettingsSame()
    {
    	long lGlobalSize = m_spinnerList.getSelectedItemLong();
    	boolean bUniqueDisplaySettings = false;
    	if ((DejaLink.loadDisplaySize(EventsWeekViewActivity.class, 1) != lGlobalSize)
    			|| (DejaLink.loadDisplaySize(EventsWeekViewActivity.class, 0) != lGlobalSize))
    		bUniqueDisplaySettings = true;
    	
    	return (
    			(m_spinnerList.getSelectedItemLong() == m_spinnerView.getSelectedItemLong())
    			&& (m_spinnerView.getSelectedItemLong() == m_spinnerEdit.getSelectedItemLong())
    			&& (m_spinnerEdit.getSelectedItemLong() == getSetting(TYPE_OTHER))
    			&& (bUniqueDisplaySettings == false)
    			);
    }
    
    /**
     * Returns the size shared by all entries of the type, or 0 if any differ. The first entry's
     * size sets iCompare. Example: stored sizes 3, 3, 2 give iCompare 3, the third mismatches, and
     * the result is 0.
     */
    private int getSetting(int iType)
    {
    	boolean bAllSame = true;
    	int iCompare = -1;
    	ArrayList<DisplayEntry> displayEntries = DisplayEntry.getAll();
    	for (int x=0; x<displayEntries.size(); x++)
    	{
    		DisplayEntry entry = displayEntries.get(x);
    		if (entry.iType == iType)
    		{
    			int iSetting = 0;
    			if (entry.sPrefName != null && entry.sPrefName.length() > 0)
    				iSetting = DejaLink.loadDisplaySize(entry.sPrefName);
    			else
    				iSetting = DejaLink.loadDisplaySize(entry.cClass, 0);
    			    		
	    		if (iCompare == -1)
	    			iCompare = iSetting;
	    	
	    		if (iCompare != iSetting)
	    			bAllSame = false;
    		}
    	}
    	
    	if (bAllSame == true)
    		return iCompare;
    	
    	return 0;
    }
    
    /**
     * Writes a size to every TYPE_OTHER entry, using the same key choice as the global save in
     * saveSettings.
     */
    protected void setOtherSize(int iSize)
    {
    	ArrayList<DisplayEntry> displayEntries = DisplayEntry.getAll();
    	for (int x=0; x<displayEntries.size(); x++)
    	{
    		DisplayEntry entry = displayEntries.get(x);
    		if (entry.iType == TYPE_OTHER)
    		{
    			if (entry.sPrefName != null && entry.sPrefName.length() > 0)
    				DejaLink.saveDisplaySize(entry.sPrefName, iSize);
    			else if (entry.resId == R.id.CalendarDay)
    				DejaLink.saveDisplaySize(entry.cClass, iSize, 1);
    			else
    				DejaLink.saveDisplaySize(entry.cClass, iSize, 0);
    		}
    	}
    }
    
    /**
     * Only moves the global spinner to Custom when sizes diverge; it never sets a size here.
     */
    protected void onResume()
    {
        super.onResume();
        
        if (areAllSettingsSame() == false)
        	m_spinnerDisplaySize.setOption(0L);
    }

	/**
	 * Attached to each per-type spinner so that agreeing selections update the global spinner.
	 */
	@SuppressWarnings("rawtypes")
	private class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener
    {
    	SettingsSpinner m_spinner = null;
    	
    	SpinnerSelectedListener(SettingsSpinner spinner)
    	{
    		m_spinner = spinner;
    	}

        public void onItemSelected(AdapterView parent, View v, int position, long id)
        {
        	SettingsSpinner.Option option = (SettingsSpinner.Option)m_spinner.getItemAtPosition(position);
        	// Selecting Custom on a per-type spinner never changes the global spinner.
        	if (option.m_id == 0)
        		return;
        	
        	long lOtherSetting = m_spinnerDisplaySize.getSelectedItemLong();
        	// The same test as areAllSettingsSame but without the week view index check. It yields
        	// the list size when all agree, otherwise 0.
        	long lNewSetting = ((m_spinnerList.getSelectedItemLong() == m_spinnerView.getSelectedItemLong()) &&
        					   (m_spinnerView.getSelectedItemLong() == m_spinnerEdit.getSelectedItemLong()) &&
        					   (m_spinnerEdit.getSelectedItemLong() == getSetting(TYPE_OTHER))) ? m_spinnerList.getSelectedItemLong() : 0;
        	
        	// The global spinner is updated only to a real size that differs from its current one;
        	// a mismatch never resets it to Custom here.
        	if ((lOtherSetting != lNewSetting) && (lNewSetting != 0))
        		m_spinnerDisplaySize.setOption(lNewSetting);
        }
        
        public void onNothingSelected(AdapterView parent) 
        {
        }
    }
    
	/**
	 * One screen whose text size is stored, keyed either by activity class or by preference name.
	 * sPrefName stays null for class-keyed entries, which is what the save and load paths test.
	 */
	static public class DisplayEntry
	{
		int resId;
		Class<? extends Activity> cClass;
		String sPrefName = null;
		int iType;
		
		public DisplayEntry(int resId, Class<? extends Activity> cClass, int iType)
		{
			this.resId = resId;
			this.cClass = cClass;
			this.iType = iType;
		}
		
		public DisplayEntry(int resId, String sPrefName, int iType)
		{
			this.resId = resId;
			this.sPrefName = sPrefName;
			this.iType = iType;
		}
	
		/**
		 * Builds a new list on each call: six entries each for list, view and edit, then three
		 * TYPE_OTHER entries.
		 */
		static public ArrayList<DisplayEntry> getAll()
		{
			ArrayList<FontSettingsActivity.DisplayEntry> displayEntries = new ArrayList<FontSettingsActivity.DisplayEntry>();
			
			displayEntries.add(new FontSettingsActivity.DisplayEntry(R.id.ContactList,			ContactsListActivity.class,		TYPE_LIST));
			displayEntries.add(new FontSettingsActivity.DisplayEntry(R.id.CalendarList,			EventsListActivity.class,		TYPE_LIST));
			displayEntries.add(new FontSettingsActivity.DisplayEntry(R.id.TaskList,				TasksListActivity.class,		TYPE_LIST));
			displayEntries.add(new FontSettingsActivity.DisplayEntry(R.id.MemoList,				MemosListActivity.class,		TYPE_LIST));
			displayEntries.add(new FontSettingsActivity.DisplayEntry(R.id.ExpenseList,			ExpensesListActivity.class,		TYPE_LIST));
			displayEntries.add(new FontSettingsActivity.DisplayEntry(R.id.JournalList,			HistoryListActivity.class,		TYPE_LIST));
	        
			displayEntries.add(new FontSettingsActivity.DisplayEntry(R.id.ContactView,			ContactViewActivity.class,		TYPE_VIEW));
			displayEntries.add(new FontSettingsActivity.DisplayEntry(R.id.CalendarView,			EventViewActivity.class,		TYPE_VIEW));
			displayEntries.add(new FontSettingsActivity.DisplayEntry(R.id.TaskView,				TaskViewActivity.class,			TYPE_VIEW));
			displayEntries.add(new FontSettingsActivity.DisplayEntry(R.id.MemoView,				MemoViewActivity.class,			TYPE_VIEW));
			displayEntries.add(new FontSettingsActivity.DisplayEntry(R.id.ExpenseView,			ExpenseViewActivity.class,		TYPE_VIEW));
			displayEntries.add(new FontSettingsActivity.DisplayEntry(R.id.JournalView,			HistoryViewActivity.class,		TYPE_VIEW));
	        
			displayEntries.add(new FontSettingsActivity.DisplayEntry(R.id.ContactEdit,			ContactEditActivity.class,		TYPE_EDIT));
			displayEntries.add(new FontSettingsActivity.DisplayEntry(R.id.CalendarEdit,			EventActivity.class,			TYPE_EDIT));
			displayEntries.add(new FontSettingsActivity.DisplayEntry(R.id.TaskEdit,				TaskActivity.class,				TYPE_EDIT));
			displayEntries.add(new FontSettingsActivity.DisplayEntry(R.id.MemoEdit,				MemoActivity.class,				TYPE_EDIT));
			displayEntries.add(new FontSettingsActivity.DisplayEntry(R.id.ExpenseEdit,			ExpenseActivity.class,			TYPE_EDIT));
			displayEntries.add(new FontSettingsActivity.DisplayEntry(R.id.JournalEdit,			HistoryEditActivity.class,		TYPE_EDIT));
	        
			displayEntries.add(new FontSettingsActivity.DisplayEntry(R.id.CalendarDay,			EventsWeekViewActivity.class,	TYPE_OTHER));
			displayEntries.add(new FontSettingsActivity.DisplayEntry(R.id.CalendarWeek,			EventsWeekViewActivity.class,	TYPE_OTHER));
			// The widget has no activity class, so its size is stored under this preference name.
			displayEntries.add(new FontSettingsActivity.DisplayEntry(R.id.WidgetTodayLarge,		"widgetTodayLargeDisplaySize",	TYPE_OTHER));
			
			return displayEntries;
		}
	}
}
