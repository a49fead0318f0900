package com.zaldanix.clusbsync;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import java.util.ArrayList;

public abstract class BaseActivity extends ComponentActivity implements LocationListener, TitleBarHelper.TitleBar {
	@SuppressWarnings("serial")
	protected void startBuildInternalTable(long lStartRange, long lEndRange, final int iMinimumRecords, final long lTimeIncrement, final Object oObject, final long lContactID)
	{
		// Without a database nothing is started and onBuildInternalTableCompleted is never called.
		if ( App.DB == null )
			return;
		
		final Activity thisActivity = this; // So we can access the context from an inner class
		
		m_threadBuildInternalTableDB = new Thread() {
			public void run()
			{	
				try
				{
					// Log out the begin and end range
					ClxSimpleDateFormat sdf = ClxSimpleDateFormat.getDateTimeFormatCL(getContext());
					Log.d("BaseActivity","startBuildInternalTable("+ sdf.format(lStartRange) + ", " + sdf.format(lEndRange) + ")");

					// Put up our progress bar if calling this function takes more than half a second
					m_handler.postDelayed(new Runnable() {
						public void run() 
						{
							// Check to see if the thread is still running
							if ( m_threadBuildInternalTableDB != null )
							{
								// This runs only if onBuildInternalTableCompleted has not yet
								// cleared the thread reference, so quick builds never flash the
								// dialog.
								Log.d("BaseActivity","Showing generic progress bar for Retrieving Calendar Data");
								showGenericProgress(getContext().getString(R.string.retrieving_calendar_data), -1);
							}
						}
					}, 500);
					
					// Count how many records are returned in the given range
					int iRecords = App.DB.countInternalTableChanges(lStartRange, lEndRange, false, lContactID);
					
					// If there are changes or fewer records than the minimum, build the table and expand the range as needed
					if ( iRecords > 0 || iRecords < iMinimumRecords )
					{
						Log.d("BaseActivity","startBuildInternalTable() - countInternalTableChanges() found " + iRecords +" records");
						
						// Kept in fields because the widening loop below moves these ends.
						m_lBuildStartRange = lStartRange;
						m_lBuildEndRange = lEndRange;
						m_lBuildTimeIncrement = lTimeIncrement;
						m_iBuildMinimumInstances = iMinimumRecords;
						
						// A wake lock that is already held is reused, not replaced. The release
						// below still releases and clears whatever lock is in m_cWakeLock,
						// including one taken by wakeDevice.
						if ( m_cWakeLock == null )
						{
							PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
							m_cWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CL Tag");
							m_cWakeLock.acquire();
						}
						
						boolean bExpanding = true;
						int iExpandCount = 0;
						// The range is widened at most 10 times. Each pass that is still at or
						// under the minimum moves both ends out by lTimeIncrement, so a 7-day
						// increment can push each end out by up to 70 days. Only the first 9
						// widened ranges are actually built.
						int iExpandMaximum = 10;
						try
						{
							while ( bExpanding && iExpandCount < iExpandMaximum )
							{
								iExpandCount++;
								
								// iRecords starts as the change count from
								// countInternalTableChanges and then adds each build's result.
								// That running total is what the callback receives.
								iRecords += App.DB.buildInternalTable(m_lBuildStartRange, m_lBuildEndRange, false, lContactID);
								
								// A minimum of 0 or less turns widening off. Because the test is
								// "<=", exactly reaching the minimum still widens the range once
								// more.
								if ( iMinimumRecords > 0 && getBuildInternalRecordCount(m_lBuildStartRange, m_lBuildEndRange) <= iMinimumRecords )
								{
									// If we have not reached our minimum records yet expand our date range
									bExpanding = true;
									m_lBuildEndRange += m_lBuildTimeIncrement;
									m_lBuildStartRange -= m_lBuildTimeIncrement;
								}
								else
									bExpanding = false;
							}
							
							// A final copy so the Runnable can capture the count.
							final int iCountResult = iRecords;
							thisActivity.runOnUiThread(new Runnable() {
								public void run()
								{
									onBuildInternalTableCompleted(iCountResult, oObject);
								}
							});
						}
						catch ( Exception e )
						{
							Log.e("BaseActivity","startBuildInternalTable() thread",e);
						}
						
						// Release our wake lock
						try 
						{
							if ( m_cWakeLock != null )
								m_cWakeLock.release();
							
							m_cWakeLock = null;
						}
						catch( Exception e )
						{
							Log.e("BaseActivity","startBuildInternalTable() - Releasing wakelock",e);
						}
						Log.d("BaseActivity","startBuildInternalTable() thread end");
					}
					else
					{
						// Reached only when there are no changes and the minimum is 0 or less. The
						// completion callback still runs, so the caller and the progress dialog
						// are handled the same way.
						Log.d("BaseActivity","No changes detected in date range");
						final int iCountResult = iRecords;
						thisActivity.runOnUiThread(new Runnable() {
							public void run()
							{
								onBuildInternalTableCompleted(iCountResult, oObject);
							}
						});
					}
				}
				catch ( Exception e )
				{
					Log.e("BaseActivity","startBuildInternalTable() thread.run()",e);
				}				
			}
		};
		m_threadBuildInternalTableDB.start();		
	}
	
	
	/**
	 * Both displayDay bounds are inclusive. They are passed as bind arguments in string form.
	 */
	protected int getBuildInternalRecordCount(long lStartRange, long lEndRange)
	{
		String sWhere = "displayDay>=? AND displayDay<=?";
		String sWhereArgs[] = {Long.toString(lStartRange),Long.toString(lEndRange)};
		return (int) App.DB.getRecordCount("internal_events", sWhere, sWhereArgs);
	}
	
	
	/**
	 * Runs on the UI thread. Clearing the thread reference here stops a pending delayed progress
	 * dialog from appearing. Subclasses overriding this should call super.
	 */
	protected void onBuildInternalTableCompleted(int iRecords, Object oObject)
	{
		try
		{
			m_threadBuildInternalTableDB = null;
			if ( m_dlgGenericProgress != null )
			{
				Log.d("BaseActivity","Dismissing generic progress bar for Retrieving Calendar Data");
				m_dlgGenericProgress.dismiss();
			}
		}
		catch ( Exception e )
		{
			Log.e("BaseActivity","onBuildInternalTableCompleted()",e);
		}
	}
	
	
	public interface SelectionDlgCallback
	{
		public void onResult(ArrayList<Object> selections, boolean[] userSelected, int which);
		public void onCancel();
	};

	
	protected SelectionDlgCallback m_cCallbackSelectionDlg;
	protected Object[] m_oSelectionDlgOptions;
	protected boolean[] m_bGenericSelectionSelected;
	protected boolean m_bGenericSelectionAllowMultiple;
	protected String m_sGenericSelectionMessagePrompt;
	
	/**
	 * The caller's array itself is kept, not a copy, so the dialog reads and writes the caller's
	 * selection flags.
	 */
	protected void showGenericSelection(Object[] oSelectionDlgOptions, boolean[] bGenericSelectionSelected, boolean AllowMultiple, SelectionDlgCallback callback)
	{
		m_sGenericSelectionMessagePrompt = null;
		m_oSelectionDlgOptions = oSelectionDlgOptions;
		m_bGenericSelectionSelected = bGenericSelectionSelected;
		m_bGenericSelectionAllowMultiple = AllowMultiple;
		m_cCallbackSelectionDlg = callback;
		// Generic selection dialog
		showDialog(5889004);
	}
	
	
	protected void showGenericSelection(Object[] oSelectionDlgOptions, int iSelectedItem, boolean AllowMultiple, SelectionDlgCallback callback)
	{
		showGenericSelection(oSelectionDlgOptions, iSelectedItem, AllowMultiple, callback, null);
	}

	
	
	protected void showGenericSelection(ArrayList<GenericOptionList.GenericOption> oSelectionDlgOptions, boolean[] bGenericSelectionSelected, boolean AllowMultiple, SelectionDlgCallback callback)
	{
		// The list is turned into an array of GenericOption so the array overloads can store it.
		showGenericSelection(oSelectionDlgOptions.toArray(new GenericOptionList.GenericOption[oSelectionDlgOptions.size()]), bGenericSelectionSelected, AllowMultiple, callback);
	}
	
	
	protected void showGenericSelection(ArrayList<GenericOptionList.GenericOption> oSelectionDlgOptions, int iSelectedItem, boolean AllowMultiple, SelectionDlgCallback callback)
	{
		showGenericSelection(oSelectionDlgOptions.toArray(new GenericOptionList.GenericOption[oSelectionDlgOptions.size()]), iSelectedItem, AllowMultiple, callback);
	}

	
	protected void showGenericSelection(ArrayList<GenericOptionList.GenericOption> oSelectionDlgOptions, int iSelectedItem, boolean AllowMultiple, SelectionDlgCallback callback, String sMessagePrompt)
	{
		Object[] oArray = oSelectionDlgOptions.toArray(new GenericOptionList.GenericOption[oSelectionDlgOptions.size()]);
		showGenericSelection(oArray, iSelectedItem, AllowMultiple, callback, sMessagePrompt);
	}

	
	/**
	 * iSelectedItem of -1 or less selects nothing. Any value at or above the option count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	protected void showGenericSelection(Object[] oSelectionDlgOptions, int iSelectedItem, boolean AllowMultiple, SelectionDlgCallback callback, String sMessagePrompt)
	{
		m_sGenericSelectionMessagePrompt = sMessagePrompt;
		m_oSelectionDlgOptions = oSelectionDlgOptions;
		m_bGenericSelectionSelected = new boolean[oSelectionDlgOptions.length];
		m_bGenericSelectionAllowMultiple = AllowMultiple;
		m_cCallbackSelectionDlg = callback;
		for ( int i = 0; i < oSelectionDlgOptions.length; i++ )
			m_bGenericSelectionSelected[i] = false;
		
		if ( iSelectedItem >= 0 )
			m_bGenericSelectionSelected[iSelectedItem] = true;
		
		// Generic selection dialog
		showDialog(5889004);
	}

	
	protected Handler m_handler;

	protected float m_fDensity;

	
	protected int dipToPixel(int iDip)
	{
		// 0 means density has not been read yet. It is read once, then cached.
		if ( m_fDensity == 0 )
		{
			DisplayMetrics metrics = new DisplayMetrics();
			getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			m_fDensity = metrics.density;
		}
		// Truncates toward zero: at density 1.5, 10dip gives 15 px and 3dip gives 4 (4.5
		// truncated).
		return (int) (iDip * m_fDensity);
	}
	

	protected boolean m_bStartingActivity;
	
	
	@Override
	public void startActivity(Intent intent)
	{
		// The search-launch flag is passed on to every activity started from here.
		if ( m_bLaunchedFromSearch )
			intent.putExtra("extraLaunchedFromSearch", true);
		
		if ( isTabletSubScreen() )
			getContext().startActivity(intent);
		else
			super.startActivity(intent);
	
		// Set after the launch call, whichever path was taken.
		m_bStartingActivity = true;
	}

	
	@Override
	public void startActivityForResult(Intent intent, int requestCode)
	{
		if ( m_bLaunchedFromSearch )
			intent.putExtra("extraLaunchedFromSearch", true);
		
		// In a tablet sub-screen the parent activity launches the activity, so the result is
		// delivered to the parent, not to this activity.
		if ( isTabletSubScreen() )
		{
			m_cActivityParent.startActivityForResult(intent, requestCode);
		}
		else
		{
			try
			{
				super.startActivityForResult(intent, requestCode);
			}
			catch ( Exception e )
			{
				Log.e("BaseActivity","startActivityForResult()",e);
			}
		}
		
		m_bStartingActivity = true;
	}
	
	
	protected void launchMap(String sAddress)
	{
		App.launchMap(getContext(), sAddress);
	}
	
	
	public interface DatePickerDialogCallback
	{
		public void onResult(long selectedDate);
	}
	protected DatePickerDialogCallback m_cDatePickerCallback;
	protected long m_lDatePickerDefaultDate;
	
	protected void showDatePickerDialog(long lDefaultDate, DatePickerDialogCallback cCallback)
	{
		m_lDatePickerDefaultDate = lDefaultDate;
		m_cDatePickerCallback = cCallback;
		// Date picker dialog
		showDialog(5889005);
	}
	
	protected DatePickerDialogCallback m_cDateTimePickerCallback;
	protected long m_lDateTimePickerDefaultDate;
	protected void showDateTimePickerDialog(long lDefaultDate, DatePickerDialogCallback cCallback)
	{
		m_lDateTimePickerDefaultDate = lDefaultDate;
		m_cDateTimePickerCallback = cCallback;
		// Date and time picker dialog
		showDialog(5889022);
	}
	
	
	protected boolean m_bRestoringState;
	protected Activity m_cActivityParent;
	protected ViewGroup m_cViewGroupParent;
	protected int m_iViewParentID;
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Lets other code tell that fields are being set by a restore. It is reset after the try,
		// so it is cleared even when restoring throws.
		m_bRestoringState = true;
		super.onRestoreInstanceState(savedInstanceState);
		try
		{
			Log.d("BaseActivity","onRestoreInstanceState()");
			if ( savedInstanceState != null )
			{
				// Load any view data we should
				if ( m_iViewParentID != 0 )
					loadViewData((ViewGroup)findViewById(m_iViewParentID), savedInstanceState);
				
				// Categories are reset before the saved names are added back.
				m_sCategories = null;
				addLinks(savedInstanceState.getString("BaseActivityLinkIds"), savedInstanceState.getString("BaseActivityLinkNames"));
				addCategories(savedInstanceState.getString("BaseActivityCategoryNames"));
				
				// The three location picker values are saved together only when the info exists,
				// so the info key gates all three.
				if ( savedInstanceState.containsKey("m_cLocationPickerDialogInfo") )
				{
					m_cLocationPickerDialogInfo = new LocationPickerDialog.LocationInfo();
					m_cLocationPickerDialogInfo.loadFromString(savedInstanceState.getString("m_cLocationPickerDialogInfo"));
					m_iLocationPickerRequestCode = savedInstanceState.getInt("m_iLocationPickerRequestCode");
					m_bLocationPickerShowCompany = savedInstanceState.getBoolean("m_bLocationPickerShowCompany");
				}
				
				if ( savedInstanceState.containsKey("m_viewGetFileListenerSource") )
				{
					int iViewID = savedInstanceState.getInt("m_viewGetFileListenerSource");
					// A saved id of -1 means the view had no id, so no lookup is done.
					if ( iViewID != -1 )
						m_viewGetFileListenerSource = findViewById(iViewID);
				}
				
				if ( savedInstanceState.containsKey("m_sGetFileCameraPictureName"))
					m_sGetFileCameraPictureName = savedInstanceState.getString("m_sGetFileCameraPictureName");
	
				if ( savedInstanceState.containsKey("m_sGetFileCameraPictureNameShared"))
					m_sGetFileCameraPictureNameShared = savedInstanceState.getString("m_sGetFileCameraPictureNameShared");
	
				if ( savedInstanceState.containsKey("m_bLaunchTTSOnLaunch"))
					m_bLaunchTTSOnLaunch = savedInstanceState.getBoolean("m_bLaunchTTSOnLaunch");
			}
		}
		catch ( Exception e )
		{
			Log.e("BaseActivity","onRestoreInstanceState()",e);
		}
		m_bRestoringState = false;
	}

	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// The superclass state is saved first, then this class adds its own keys.
		super.onSaveInstanceState(outState);
		Log.d("BaseActivity","onSaveInstanceState() START");
		
		try
		{
			if ( outState != null )
			{
				// Save any view data we should
				if ( m_iViewParentID != 0 )
					saveViewData((ViewGroup)findViewById(m_iViewParentID), outState);
				
				outState.putString("BaseActivityCategories", m_sCategories);
				outState.putString("BaseActivityLinkIds", getLinkIds());
				outState.putString("BaseActivityLinkNames", getLinkNames());
				outState.putString("BaseActivityCategoryNames", getCategoryNames());
				if ( m_cLocationPickerDialogInfo != null )
				{
					outState.putString("m_cLocationPickerDialogInfo", m_cLocationPickerDialogInfo.saveToString());
					outState.putInt("m_iLocationPickerRequestCode", m_iLocationPickerRequestCode);
					outState.putBoolean("m_bLocationPickerShowCompany", m_bLocationPickerShowCompany);
				}
				if ( m_viewGetFileListenerSource != null )
					outState.putInt("m_viewGetFileListenerSource", m_viewGetFileListenerSource.getId());
				if ( m_sGetFileCameraPictureName != null )
					outState.putString("m_sGetFileCameraPictureName", m_sGetFileCameraPictureName);
				if ( m_sGetFileCameraPictureNameShared != null )
					outState.putString("m_sGetFileCameraPictureNameShared", m_sGetFileCameraPictureNameShared);
				
				// Written unconditionally, so the TTS flag always survives a restore.
				outState.putBoolean("m_bLaunchTTSOnLaunch", m_bLaunchTTSOnLaunch);
			}
			Log.d("BaseActivity","onSaveInstanceState() END");
		}
		catch ( Exception e )
		{
			Log.e("BaseActivity","onSaveInstanceState()",e);
		}
	}

    
    /**
     * Saves child views recursively under keys "ID=<id>". If the key already exists, a suffix is
     * added: two views with id 42 give "ID=42" and "ID=42-1". A group's own key is written after
     * its children.
     */
    protected void saveViewData(ViewGroup cParent, Bundle outState)
    {
    	int iChildCount = cParent.getChildCount();
    	int iStateID;
    	View cChild;
    	String sData = null;
    	String sName;
    	for ( int i = 0; i < iChildCount; i++ )
    	{
    		cChild = cParent.getChildAt(i);
    		sName = "ID=" + cChild.getId();
    		iStateID = 0;
    		while ( outState.containsKey(sName) )
    		{
    			iStateID++;
    			sName = "ID=" + cChild.getId() + "-" + iStateID;
    		}
    		if ( cChild.getId() != -1 )
    		{
	    		if ( cChild instanceof EditText )
	    			sData = ((EditText)cChild).getText().toString();
	    		else if ( cChild instanceof TextView )
	    			sData = ((TextView)cChild).getText().toString();
	    		else if ( cChild instanceof CheckBox )
	    		{
	    			// A checkbox is stored as "1" or "0", and a spinner as its selected position.
	    			boolean bChecked = ((CheckBox)cChild).isChecked();
	    			if ( bChecked )
	    				sData = Integer.toString(1);
	    			else
	    				sData = Integer.toString(0);
	    		}
	    		else if ( cChild instanceof Button )
	    			sData = ((Button)cChild).getText().toString();
	    		else if ( cChild instanceof Spinner )
	    		{
	    			int iSelected = ((Spinner)cChild).getSelectedItemPosition();
	    			sData = Integer.toString(iSelected);
	    		}
    		}
    		
    		if ( cChild instanceof ViewGroup )
    			saveViewData((ViewGroup)cChild, outState);
    		
    		outState.putString(sName, sData);
    	}
    }


    /**
     * Looks up only the plain "ID=<id>" key, never the suffixed ones written by saveViewData.
     */
    protected void loadViewData(ViewGroup cParent, Bundle savedInstanceState)
    {
    	int iChildCount = cParent.getChildCount();
    	View cChild;
    	String sStateData;
    	String sName = null;
    	int iSelected;
    	for ( int i = 0; i < iChildCount; i++ )
    	{
    		cChild = cParent.getChildAt(i);
    		sName = "ID=" + cChild.getId();
    		if ( cChild.getId() != -1 )
    		{
    			sStateData = savedInstanceState.getString(sName);
    			
	    		if ( cChild instanceof EditText )
	    			((EditText)cChild).setText(sStateData);
	    		
	    		if ( cChild instanceof TextView )
	    			((TextView)cChild).setText(sStateData);
	    		else if ( cChild instanceof CheckBox )
	    		{
	    			if ( Integer.parseInt(sStateData) == 1 )
	    				((CheckBox)cChild).setChecked(true);
	    			else
	    				((CheckBox)cChild).setChecked(false);
	    		}
	    		else if ( cChild instanceof Button )
	    			((Button)cChild).setText(sStateData);
	    		else if ( cChild instanceof Spinner )
	    		{
	    			iSelected = Integer.parseInt(sStateData);
	    			((Spinner)cChild).setSelection(iSelected);
	    		}
    		}
    		
    		if ( cChild instanceof ViewGroup )
    			loadViewData((ViewGroup)cChild, savedInstanceState);
    	}
    }


	@Override
	protected void onNewIntent(Intent intent)
	{	
		super.onNewIntent(intent);
		
		Log.d("BaseActivity","onNewIntent() " + intent.toString());
		
		// Only intents carrying extraWakeDevice=true wake the screen.
		if ( intent.getBooleanExtra("extraWakeDevice", false) )
			wakeDevice();
	}

	
	protected PowerManager.WakeLock m_cWakeLock;
	
	
	protected void wakeDevice()
	{
		Log.d("BaseActivity","Waking device");
		
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if ( m_cWakeLock != null )
		{
			m_cWakeLock.release();
			m_cWakeLock = null;
		}
		// ACQUIRE_CAUSES_WAKEUP turns the screen on. ON_AFTER_RELEASE keeps it lit briefly after
		// the 10-second release below.
		m_cWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "CL");
		m_cWakeLock.acquire();
		
		// Release the wake lock after 10 seconds
		m_handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Log.d("BaseActivity","Releasing wake lock");
				// m_cWakeLock is shared with startBuildInternalTable, so this timer releases
				// whichever lock is stored in the field when it fires.
				if ( m_cWakeLock != null )
				{
					m_cWakeLock.release();
					m_cWakeLock = null;
				}
			}
		}, 10000);
	}
	

	protected boolean m_bInTabletMode;

	
	protected boolean isTabletMode()
	{
		// The flag forces tablet mode on. Otherwise DejaLink decides from the context.
		if ( m_bInTabletMode )
			return true;
		
		return DejaLink.isTabletMode(getContext());
	}
	
	
	@Override
	public View findViewById(int id)
	{
		// An embedded sub-screen has no window of its own, so views are found in the parent's view
		// group.
		if ( isTabletSubScreen() )
			return m_cViewGroupParent.findViewById(id);
		else
			return super.findViewById(id);
	}

	
	@Override
	public void registerForContextMenu(View view) 
	{
		if ( isTabletSubScreen() )
			m_cActivityParent.registerForContextMenu(view);
		else 
			super.registerForContextMenu(view);
	}

	
	/**
	 * Returns the hosting activity when embedded, so dialogs and resources use a context that has
	 * a window.
	 */
	public Context getContext()
	{
		if ( isTabletSubScreen() )
			return m_cActivityParent;
		else
			return this;
	}

	
	@Override
    public Context getApplicationContext()
    {
		if ( isTabletSubScreen() )
			return m_cActivityParent.getApplicationContext();
		else
			return super.getApplicationContext();
    }
	
	
	/**
	 * @return Returns true if we should continue with our onBack() operation
	 */
	protected boolean onBack()
	{
		// Returns false when back was used up by leaving multi-select mode.
		boolean bReturn = true;
	    if ( isMultiSelectMode() )
	    {
	    	enableMultiSelectMode(false);
	    	bReturn = false;
	    }
	    return bReturn;
	}
	
	
	protected void setLanguage()
	{
		String sLanguageCode = App.getPrefStr("languageCode", null);
		String sLanguageCountry = App.getPrefStr("languageCountry", null);

		if ( sLanguageCode != null )
		{
			// Reapplies the language when the code differs ignoring case, or the country differs,
			// including going from set to unset. With no language code preference nothing changes.
			if ( m_sLanguageCode == null || !sLanguageCode.equalsIgnoreCase(m_sLanguageCode) || ((sLanguageCountry != null && !sLanguageCountry.equalsIgnoreCase(m_sLanguageCountry)) || (sLanguageCountry == null && m_sLanguageCountry != null)) )
			{
				m_sLanguageCode = sLanguageCode;
				m_sLanguageCountry = sLanguageCountry;
				
				App.changeLanguage(getContext(), m_sLanguageCode, m_sLanguageCountry);
				onChangeLanguage();
			}
		}
	}
	
	
	protected String getLanguage()
	{
		String sReturn = m_sLanguageCode;
		
		// For "en" and "US" this returns "en-US". An empty or null country returns just "en".
		if ( m_sLanguageCountry != null && m_sLanguageCountry.length() > 0 )
			sReturn += "-" + m_sLanguageCountry;
		
		return sReturn;
	}
	
	
	protected boolean m_bLaunchedFromSearch;
	protected LocationPickerDialog.LocationInfo m_cLocationPickerDialogInfo;
	protected int m_iLocationPickerRequestCode;
	protected boolean m_bLocationPickerShowCompany;
	protected String m_sCategories;
	protected ProgressDialog m_dlgGenericProgress;
	protected Thread m_threadBuildInternalTableDB;
	protected long m_lBuildStartRange, m_lBuildEndRange, m_lBuildTimeIncrement;
	protected int m_iBuildMinimumInstances;
	protected String m_sLanguageCode;
	protected String m_sLanguageCountry;
	protected View m_viewGetFileListenerSource;
	protected String m_sGetFileCameraPictureName;
	protected String m_sGetFileCameraPictureNameShared;
	protected boolean m_bLaunchTTSOnLaunch;
}
