/*
 * Lets the user pick a display size for each screen entry by radio buttons, loading each choice
 * from stored preferences and writing it back. loadSettings and saveSettings walk the same list
 * from FontSettingsActivity.DisplayEntry.getAll(). Each entry's resId finds a section view that
 * holds a radioGroup and a textLabel. An entry's storage key is its non-empty sPrefName, or else
 * its cClass with index 1 for CalendarDay and 0 for any other entry. Both methods use this same
 * rule, so they must stay in step. Saving runs all writes inside one App.DB transaction and then
 * calls checkCommitPrefs(true).
 */
package com.zaldanix.clusbsync;

import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class DisplaySizeActivity extends BaseOptionsActivity
{
	private static final String TAG = "DisplaySizeActivity";

    /**
     * Entry types that pick the section label: list, view or edit; TYPE_OTHER takes its label from
     * the section's resId instead.
     */
    public static final int TYPE_LIST = 0;
    public static final int TYPE_VIEW = 1;
    public static final int TYPE_EDIT = 2;
    public static final int TYPE_OTHER = 3;
    
    @Override
	protected void initializeView()
	{
		super.initializeView();
		
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.display_size);

		TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, TitleBarHelper.APPLICATION_OPTIONS_FONT_CUSTOM);
	}
	
	@Override
    protected void loadSettings()
    {
		Log.d(TAG, "loadSettings()");

		// The base settings load first; after that the method stops early when App.DB is null,
		// leaving every radio group as the layout defines it.
		super.loadSettings();
		
    	//*****************************
    	// Nothing else required
    	//*****************************
    	if (App.DB == null) return;

    	//*****************************
    	// Setup the options
    	//*****************************
    	ArrayList<FontSettingsActivity.DisplayEntry> displayEntryList = FontSettingsActivity.DisplayEntry.getAll();
    	// Each entry's resId must name a section in display_size that contains radioGroup and
    	// textLabel, or the lookups and casts below fail.
    	for (int i=0; i<displayEntryList.size(); i++)
    	{
    		FontSettingsActivity.DisplayEntry displayEntry = displayEntryList.get(i);
    		
    		final View viewSection = findViewById(displayEntry.resId);
    		RadioGroup radioGroup = (RadioGroup)viewSection.findViewById(R.id.radioGroup);

    		int iSize;
    		// Same key rule as saveSettings: a non-empty pref name wins; otherwise CalendarDay
    		// uses index 1 and every other class uses index 0.
    		if (displayEntry.sPrefName != null && displayEntry.sPrefName.length() > 0)
    	    	iSize = DejaLink.loadDisplaySize(displayEntry.sPrefName);
    		else if (displayEntry.resId == R.id.CalendarDay)
    	    	iSize = DejaLink.loadDisplaySize(displayEntry.cClass, 1);
    		else
    	    	iSize = DejaLink.loadDisplaySize(displayEntry.cClass, 0);
    		
    		// A stored size other than these three checks nothing, so on save
    		// getCheckedRadioButtonId gives -1 and resToSize turns that into DISPLAYSIZE_DEFAULT.
    		switch (iSize)
    		{
				case DisplaySize.DISPLAYSIZE_DELIGHTFUL:
		    		radioGroup.check(R.id.sizeDelightful);
		    		break;
    			case DisplaySize.DISPLAYSIZE_BUSINESS:
		    		radioGroup.check(R.id.sizeBusiness);
		    		break;
    			case DisplaySize.DISPLAYSIZE_TYPEA:
		    		radioGroup.check(R.id.sizeMicro);
		    		break;
    		}
    		
    		TextView textView = (TextView)viewSection.findViewById(R.id.textLabel);
    		
    		if (displayEntry.iType == TYPE_LIST)
    			textView.setText(R.string.list);
    		else if (displayEntry.iType == TYPE_VIEW)
    			textView.setText(R.string.view);
    		else if (displayEntry.iType == TYPE_EDIT)
    			textView.setText(R.string.edit);
    		else if (displayEntry.iType == TYPE_OTHER)
    		{
    			// A TYPE_OTHER section whose resId matches none of these three keeps the label
    			// text from its layout.
    			if (displayEntry.resId == R.id.CalendarDay)
    				textView.setText(R.string.Day);
    			else if (displayEntry.resId == R.id.CalendarWeek)
    				textView.setText(R.string.Week);
    			else if (displayEntry.resId == R.id.WidgetTodayLarge)
    				textView.setText(getString(R.string.widget_today_large));
    		}
    	}
	}

	@Override
    protected void saveSettings()
    {
        //*****************************
        // Nothing else required
        //*****************************
        super.saveSettings();
        // With no database the base save still runs, but no display size is written.
        if(App.DB == null) return;
        App.DB.beginTransaction();

        //*****************************
    	// Save the display sizes
    	//*****************************
    	ArrayList<FontSettingsActivity.DisplayEntry> displayEntryList = FontSettingsActivity.DisplayEntry.getAll();
    	for (int i=0; i<displayEntryList.size(); i++)
    	{
    		FontSettingsActivity.DisplayEntry displayEntry = displayEntryList.get(i);
     		
    		final View viewSection = findViewById(displayEntry.resId);
    		RadioGroup radioGroup = (RadioGroup)viewSection.findViewById(R.id.radioGroup);
    		
    		// For example, a checked sizeBusiness gives DISPLAYSIZE_BUSINESS, and nothing checked
    		// (-1) gives DISPLAYSIZE_DEFAULT.
    		final int iChecked = resToSize(radioGroup.getCheckedRadioButtonId());
    		
    		if (displayEntry.sPrefName != null && displayEntry.sPrefName.length() > 0)
    			DejaLink.saveDisplaySize(displayEntry.sPrefName, iChecked);
    		else if (displayEntry.resId == R.id.CalendarDay)
    			DejaLink.saveDisplaySize(displayEntry.cClass, iChecked, 1);
    		else
    			DejaLink.saveDisplaySize(displayEntry.cClass, iChecked, 0);
    	}
    	
    	App.DB.endTransaction();
    	App.DB.checkCommitPrefs(true);
    }
	
	/**
	 * Maps a radio button id to a size constant; any unknown id, including -1 for no selection,
	 * gives DISPLAYSIZE_DEFAULT.
	 */
	private static int resToSize(int resId)
	{
		int iResponse = DisplaySize.DISPLAYSIZE_DEFAULT;
		
		switch (resId)
		{
			case R.id.sizeDelightful:
				iResponse = DisplaySize.DISPLAYSIZE_DELIGHTFUL;
				break;
			case R.id.sizeBusiness:
				iResponse = DisplaySize.DISPLAYSIZE_BUSINESS;
				break;
			case R.id.sizeMicro:
				iResponse = DisplaySize.DISPLAYSIZE_TYPEA;
				break;
		}
		
		return iResponse;
	}

	/**
	 * Reverse of resToSize, except that an unknown size maps to sizeDelightful rather than to a
	 * default constant.
	 */
	private static int sizeToRes(int iSize)
	{
		int iResponse = R.id.sizeDelightful;
		
		switch (iSize)
		{
			case DisplaySize.DISPLAYSIZE_DELIGHTFUL:
				iResponse = R.id.sizeDelightful;
				break;
			case DisplaySize.DISPLAYSIZE_BUSINESS:
				iResponse = R.id.sizeBusiness;
				break;
			case DisplaySize.DISPLAYSIZE_TYPEA:
				iResponse = R.id.sizeMicro;
				break;
		}
		
		return iResponse;
	}

}
