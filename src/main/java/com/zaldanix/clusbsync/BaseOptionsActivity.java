/*
 * Base for option screens that loads settings on the first resume and saves them on each pause,
 * except when closing for an encryption reload; subclasses override loadSettings and saveSettings.
 * The options menu offers a theme change, and onOptions or a long press on the root layout opens
 * that menu as a context menu.
 */
package com.zaldanix.clusbsync;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

public abstract class BaseOptionsActivity extends BaseActivity implements TitleBarHelper.TitleBar
{
	public static final String TAG = "BaseOptionsActivity";
	
	protected boolean m_bLoadedSettings = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Set before super.onCreate so the base class already has the menu id while its onCreate
		// runs.
		m_iContextMenuID = R.menu.options;
		super.onCreate(savedInstanceState);
		
		initializeView();

		// Support long press for options
		View view = findViewById(R.id.LinearLayoutRoot);
		if(view != null)
			registerForContextMenu(view);
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();

		if(m_bClosingForEncryptionReload == false)
			saveSettings();
	}

	@Override 
	protected void onResume() 
	{
		super.onResume();

		if(m_bLoadedSettings == false)
			loadSettings();
	}
	
	protected void saveSettings() 
	{
	}

	protected void loadSettings()
	{
		// Overrides must call this, or m_bLoadedSettings stays false and onResume reloads settings
		// each time.
		m_bLoadedSettings = true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)  
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		super.onOptionsItemSelected(item);
	    switch (item.getItemId()) 
	    {
	        case R.id.item_menu_changetheme:
	        	onChangeTheme();
	            return true;  
	    }

		return true;
	}
	
	@Override
	protected void onOptions()
	{
		View view = findViewById(R.id.LinearLayoutRoot);
		if(view != null)
			view.showContextMenu();
	}

	@Override
	public boolean onTitleBar(int iItemID) 
	{
		return false;
	}
	 
	@Override
	public long getAddDate() 
	{
		return 0;
	}
	
	/**
	 * Fill the category spinner with the default option and our available categories
	 */
	protected void fillDefaultCategorySpinner(SettingsSpinner oSpinner)
	{
		if(oSpinner == null)
			return;
		
		// Builds the category info on demand; if it is still null afterwards, nothing is added.
		if(m_hashCategoryInfo == null || m_cCategoryInfoArray == null)
			initializeCategoryInfoArray();

		if(m_cCategoryInfoArray == null)
			return;

		oSpinner.addOption(getString(R.string.default_category_filter), "");
		// The first entry is the default with value "". An entry with code 90 is skipped, code 100
		// gets the value "-", and any other uses its name as its value.
		for(ClSqlDatabase.CategoryInfo cInfo : m_cCategoryInfoArray)
		{
			if(cInfo.m_iSpecialCode == 90)
				continue;
			else if(cInfo.m_iSpecialCode == 100)
				oSpinner.addOption(cInfo.m_sName, "-");
			else
				oSpinner.addOption(cInfo.m_sName, cInfo.m_sName);
		}
	}
}
