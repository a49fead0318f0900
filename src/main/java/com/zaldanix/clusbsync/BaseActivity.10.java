package com.zaldanix.clusbsync;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.activity.ComponentActivity;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

abstract public class BaseActivity extends ComponentActivity implements LocationListener, TitleBarHelper.TitleBar
{
	protected int          m_iThemeID = 0;
	protected Handler      m_handler;
	protected Activity m_cActivityParent;

	protected int		m_iCategoryButtonViewParentID;
	protected String m_sCategories;
	
	protected String m_sPromptWithCheckboxText;
	protected DialogYesNoWithCheckbox.OnDialogResult m_cPromptWithCheckboxCallback;

	protected int m_iCategoryAddButtonID;
	protected void onAddRecordCategory()
	{
		Intent picker = new Intent(this.getContext(), CategoryListActivity.class);
		picker.putExtra("extraPickerMode", true);
		picker.putExtra("extraRecordType", getRecordType());
		// Request code 12004 is how the picker's result is recognised when it returns.
		startActivityForResult(picker, 12004);
	}

	protected void updateAddCategoryButton()
	{
		// An ID of 0 means there is no add-category button. A non-zero ID must name a Button in
		// the current layout, or setText throws.
		if(this.m_iCategoryAddButtonID != 0)
		{
			String sTempCategories = this.getCategoryNames();
			String[] array = CL_Tables.Categories.categoriesToArray(sTempCategories);
			String sButtonText = "";
	
			if(array != null && array.length >= 1)
				sButtonText = this.getString(R.string.AddCategory);
			else if(App.isPlanPlus(this.getContext()))
			{
				// Record types 1 and 3 get their own wording on PlanPlus. Every other type uses
				// the generic text.
				if (this.getRecordType() == 1)
					sButtonText = this.getString(R.string.set_category_contact);
				else if (this.getRecordType() == 3)
					sButtonText = this.getString(R.string.set_category_task);
				else
					sButtonText = this.getString(R.string.set_category);
			}
			else
				sButtonText = this.getString(R.string.set_category);
			Button button = (Button)this.findViewById(this.m_iCategoryAddButtonID);				
			button.setText(sButtonText);
			
			// On PlanPlus the button is hidden as soon as at least one category is set, and shown
			// again when none are.
			if(App.isPlanPlus(getContext()))
				findViewById(this.m_iCategoryAddButtonID).setVisibility((array != null && array.length >= 1 ? View.GONE : View.VISIBLE));
		}
	}
	
	public static boolean usesSoftwareKeyboard(Context context)
	{
		boolean bResult = false;
		Configuration config = context.getResources().getConfiguration();
		if (config != null)
		{
			// An undefined keyboard state counts as a software keyboard, so devices that don't
			// report one still get it shown. A null configuration gives false.
			if(config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES ||
			   config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_UNDEFINED)
				bResult=true;
		}
		return(bResult);
	}
	
	public static void hideKeyboard(Context context, View view)
	{
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	protected void hideKeyboard(View edit )
	{
	   hideKeyboard(getContext(), edit);
	}
	
	protected void showKeyboard()
	{
		showKeyboard(getContext());
	}
	
	public static void showKeyboard(Context context)
	{
		if(BaseActivity.usesSoftwareKeyboard(context) == true)
		{
			try
			{
				// Only an Activity has a window to change; any other context is left alone.
				if(context instanceof Activity)
					((Activity)context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			}
			catch (Exception ex)
			{
				Log.e("BaseActivity", "showKeyboard()", ex);
			}
		}
	}

	protected void showKeyboard(View view)
	{
		showKeyboard(getContext(), view);
	}
	
	public static void showKeyboard(Context context, View view)
	{
		if(BaseActivity.usesSoftwareKeyboard(context) == true)
		{
			InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	protected void onSaveInstanceStateCollapsable(View view, Bundle outState)
	{
		// A CollapsableView is saved as a whole and its own children are not visited. Views that
		// share an id, or have no id, write to the same key, and the last one wins.
		if(view instanceof CollapsableView)
		{
			CollapsableView cv = (CollapsableView)view;
			outState.putString(cv.getId() + "_text", cv.getText());
		}
		else if(view instanceof ViewGroup)
		{
			ViewGroup views = (ViewGroup)view;
			for(int i=0; i<views.getChildCount(); i++)
				onSaveInstanceStateCollapsable(views.getChildAt(i), outState);
		}
	}	
	
	protected void onRestoreInstanceStateCollapsable(View view, Bundle savedInstanceState)
	{
		if(view instanceof CollapsableView)
		{
			CollapsableView cv = (CollapsableView)view;
			// This must walk the same layout that was saved. A key that was never saved gives null
			// to setText.
			cv.setText(savedInstanceState.getString(cv.getId() + "_text"));
		}
		else if(view instanceof ViewGroup)
		{
			ViewGroup views = (ViewGroup)view;
			for(int i=0; i<views.getChildCount(); i++)
				onRestoreInstanceStateCollapsable(views.getChildAt(i), savedInstanceState);
		}
	}
	
	protected void addLinkedEvent(long lContactID, String sContactName)
	{
		Intent createEvent = new Intent(getContext(), EventActivity.class);

		createEvent.setAction(Intent.ACTION_INSERT);
		createEvent.setData(CL_Tables.Events.CONTENT_URI);
		
		if(isCategoryNameAllCategories(m_sCategories) == false)
			createEvent.putExtra("extraCategory", m_sCategories);
		createEvent.putExtra("extraMultiContactIds",   ";" + lContactID  + ";");
		createEvent.putExtra("extraMultiContactNames", ";" + sContactName + ";");

		this.startActivity(createEvent);
	}

	protected void addLinkedTask(long lContactID, String sContactName)
	{
		Intent createTask = new Intent(getContext(), TaskActivity.class);

		createTask.setAction(Intent.ACTION_INSERT);
		createTask.setData(CL_Tables.Tasks.CONTENT_URI);
		
		if(isCategoryNameAllCategories(m_sCategories) == false)
			createTask.putExtra("extraCategory", m_sCategories);
		createTask.putExtra("extraMultiContactIds",   ";" + lContactID  + ";");
		createTask.putExtra("extraMultiContactNames", ";" + sContactName + ";");

		this.startActivity(createTask);
	}

	protected void addLinkedMemo(long lContactID, String sContactName)
	{
		Intent createMemo = new Intent(getContext(), MemoActivity.class);

		createMemo.setAction(Intent.ACTION_INSERT);
		createMemo.setData(CL_Tables.Memos.CONTENT_URI);

		if(isCategoryNameAllCategories(m_sCategories) == false)
			createMemo.putExtra("extraCategory", m_sCategories);
		
		createMemo.putExtra("extraMultiContactIds",   ";" + lContactID  + ";");
		createMemo.putExtra("extraMultiContactNames", ";" + sContactName + ";");
		
		this.startActivity(createMemo);
		      
	}

	protected void addLinkedJournal(long lContactID, String sContactName)
	{
		Intent createJournal = new Intent(getContext(), HistoryEditActivity.class);

		createJournal.setAction(Intent.ACTION_INSERT);
		createJournal.setData(History.CONTENT_URI);
		
		if(isCategoryNameAllCategories(m_sCategories) == false)
			createJournal.putExtra("extraCategory", m_sCategories);
		createJournal.putExtra("extraMultiContactIds",   ";" + lContactID  + ";");
		createJournal.putExtra("extraMultiContactNames", ";" + sContactName + ";");
		
		this.startActivity(createJournal);
	}
	
	protected void setupCategoryFilterButton(int viewParentID, String sCategories)
	{
		// Does nothing if the parent view is not in this layout. A null sCategories keeps the
		// previous categories but still refreshes the button.
		if(this.findViewById(viewParentID) == null)
			return;
		
		try
		{
			this.m_iCategoryButtonViewParentID = viewParentID;
			if(sCategories != null)
			{
				this.m_sCategories = sCategories;
				updateCategoryArray();
			}	
			updateCategoryFilterButton();		
		}
		catch(Exception ex)
		{
			Log.e("BaseActivity", "setupCategoryFilterButton()", ex);
		}
	}

	protected void sendVCard(long lVCardID)
	{
		String sFilePath = null;
		try
		{
			if(App.DB != null)
				sFilePath = App.DB.createVCard(lVCardID);
			
			// A null or empty path, or a missing App.DB, means nothing is shared and no error is
			// shown.
			if(sFilePath != null && sFilePath.length() > 0)
			{									
				File file = new File(sFilePath);
								
				Intent sendIntent  = getSharedFileIntent(file, "text/x-vcalendar");				
				Intent send = Intent.createChooser(sendIntent, null);						
				startActivity(send);
			}
		}
		catch(Exception ex)
		{
			Log.e("BaseActivity", "sendVCard()", ex);
		}		
	}
	
	protected void sendVCal(long lEventID)
	{
		String sFilePath = null;
		try
		{
			if(App.DB != null)
			{
				// The export format defaults to 2 when the preference is unset.
				int iExportFormat = (int)App.getPrefLong("calendarExportFormat", 2L);
				sFilePath = App.DB.createVCal(lEventID, iExportFormat);
			}
			
			if(sFilePath != null && sFilePath.length() > 0)
			{									
				File file = new File(sFilePath);
				Intent sendIntent = getSharedFileIntent(file, "text/x-vcalendar");
				
				ArrayList<String> listEmail = new ArrayList<String>();
				ArrayList<String> listName  = new ArrayList<String>();

				
				long lStart = 0;
				long lEnd = 0;
				boolean    bOnDay      = false;
				String     sTitle      = null;
				String     sDesc       = null;
				String     sLocation   = null;
				String     sEmailIDs   = null;

				new ClxSimpleDateFormat();

				// These fixed column positions must match the projection returned by
				// App.DB.getEvent, or the wrong fields go into the invite. If there is no row, the
				// title, description and location stay null and the start and end times stay 0,
				// but the mail is still built.
				Cursor cursor = App.DB.getEvent(lEventID);
				if(cursor != null)
				{
					if(cursor.moveToFirst())
					{
						sEmailIDs   = cursor.getString(22);
						sTitle      = cursor.getString(1);
						sLocation   = cursor.getString(18);
						sDesc       = cursor.getString(17);
						cursor.getString(14);
						
						lStart = cursor.getLong(3);
						lEnd   = cursor.getLong(4);
						bOnDay = (cursor.getInt(5) == 1 ? true : false);
					}
					cursor.close();
				}
				
				// Find the email address in all of the specified contacts
				String[] emailIDs = CL_Tables.listToArray(sEmailIDs, ";");
				// Each ID is parsed as a long. A non-numeric entry throws, the outer catch logs
				// it, and nothing is shared at all. Contacts with an empty email are skipped, so
				// the name and address lists always stay the same length.
				if(emailIDs != null && emailIDs.length > 0)
				{
					for(String sID : emailIDs)
					{
						cursor = App.DB.getContact(Long.parseLong(sID));
						if(cursor != null)
						{
							if(cursor.moveToFirst())
							{
								String sCompany = cursor.getString(102);
								String sEmail = cursor.getString(9);
								if(sEmail != null && sEmail.length() > 0)
								{
									if(sCompany != null && sCompany.length() > 0)
										sEmail = sCompany + "<" + sEmail + ">";
									listEmail.add(sEmail);

									if(sCompany != null && sCompany.length() > 0)
										listName.add(sCompany);
									else
										listName.add(sEmail);
								}
							}
							cursor.close();
						}
					}
				}
		
				// This is computed even when the event row was missing, using times of 0.
				String sWhen = EventsViewBinder.getDateTimeDisplay(getContext(), lStart, lEnd, bOnDay, true);
				String[] emailTO = null;
				if(listEmail.size() > 0)
					emailTO = listEmail.toArray(new String[listEmail.size()]);
				
				String sSubject = "";
				// The subject is set only when the event has a title.
				if(sTitle != null && sTitle.length() > 0)
				{
					sSubject += getString(R.string.email_invite_subject);
					sSubject = Utility.getString(sSubject, sTitle, sWhen);
				}
				String sBody = "";
				if(sDesc != null && sDesc.length() > 0)  
					sBody += sDesc;
				
				if(sBody.length() > 0)
					sBody += "\r\n";
				// The when-line is always appended, so the body is never empty. Earlier parts are
				// joined to later ones with CRLF.
				sBody += Utility.getString(getString(R.string.email_invite_when), sWhen);
				
				if(sLocation != null && sLocation.length() > 0)
				{
					if(sBody.length() > 0)
						sBody += "\r\n";
					sBody += Utility.getString(getString(R.string.email_invite_where), sLocation);
				}
				
				if(listName.size() > 0)
				{
					if(sBody.length() > 0)
						sBody += "\r\n";
					
					String sName = "";
					// Names are joined with ", ".
					for(String name : listName)
					{
						if(sName.length() > 0)
							sName += ", ";
						sName += name;
					}
					sBody += Utility.getString(getString(R.string.email_invite_who), sName);
				}
				
				if(emailTO != null)
					sendIntent.putExtra(Intent.EXTRA_EMAIL, emailTO);
				if(sBody != null && sBody.length() > 0)
					sendIntent.putExtra(Intent.EXTRA_TEXT, sBody);
				if(sSubject != null && sSubject.length() > 0)
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, sSubject);
				
				Intent send = Intent.createChooser(sendIntent, null);						
				startActivity(send);
			}
		}
		catch(Exception ex)
		{
			Log.e("BaseActivity", "sendVCal()", ex);
		}		
	}

	protected void sendVCalTask(long lTaskID)
	{
		String sFilePath = null;
		try
		{
			if(App.DB != null)
				sFilePath = App.DB.createVCalTask(lTaskID);
			
			if(sFilePath != null && sFilePath.length() > 0)
			{									
				File file = new File(sFilePath);
								
				Intent sendIntent  = getSharedFileIntent(file, "text/x-vcalender");				
				Intent send = Intent.createChooser(sendIntent, null);						
				startActivity(send);
			}
		}
		catch(Exception ex)
		{
			Log.e("BaseActivity", "sendVCalTask()", ex);
		}		
	}

	protected Location m_cCurrentLocation;
	
	protected void refreshGpsLocation()
	{
		// The last known location is stored first, so the fix that arrives has something to be
		// compared against.
		m_cCurrentLocation = GpsHelper.getLastKnownLocation(getContext());
		GpsHelper.refreshLocation(getContext(), this);
	}

	@Override
	public void onLocationChanged(Location cLocation)
	{
		// This is a one-shot refresh: updates stop at the first fix. The stored location is
		// replaced only if the new one is better, but onUpdatedLocation is always called, possibly
		// with the older location.
		GpsHelper.stopRefreshingLocation(getContext(), this);
		if(GpsHelper.isBetterLocation(cLocation, m_cCurrentLocation))
			m_cCurrentLocation = cLocation;
		onUpdatedLocation(m_cCurrentLocation);
	}

	protected boolean onEditNote(int position, long id)
	{
		Bundle extras = new Bundle();
		// Focus field 1 is passed to onEdit through the extras.
		extras.putInt("extraFocusField", 1);
		return(onEdit(position, id, extras));
	}

	protected void showImageActivity(byte[] byteBitmap)
	{
		showImageActivity(byteBitmap, null);
	}
	
	protected void showImageActivity(byte[] byteBitmap, JSONArray cButtons)
	{
		Intent imageView = new Intent(this.getContext(), ImageActivity.class);
		imageView.putExtra("extraImageData", byteBitmap);
		
		if(cButtons != null)
		{
			imageView.putExtra("extraImageButtonEnabled", true);
			imageView.putExtra("extraImageButtonLabels", cButtons.toString());
		}
		// Request code 12006 tags this result. The button labels travel as JSON text and are
		// enabled only when given.
		this.startActivityForResult(imageView, 12006);
	}
		
	protected boolean showSearchOnLaunch()
	{
		boolean bResult = false;
		
		if(this.getIntent() != null && this.getIntent().getBooleanExtra("extraLaunchSearch", false) == true)
			bResult = true;
		
		return(bResult);
	}

	protected boolean showAddOnLaunch()
	{
		boolean bResult = false;
		
		if(this.getIntent() != null && this.getIntent().getBooleanExtra("extraLaunchAdd", false) == true)
			bResult = true;
		
		return(bResult);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	    Log.d("BaseActivity", "onConfigurationChanged()");
	    super.onConfigurationChanged(newConfig);
	    switch(newConfig.keyboard)
	    {
	    	case Configuration.KEYBOARD_UNDEFINED:
	    		
	    		break;
	    	case Configuration.KEYBOARD_12KEY:
	    		break;
	    	case Configuration.KEYBOARD_NOKEYS:
	    		break;
	    	case Configuration.KEYBOARD_QWERTY:
	    		break;
	    }
	    
	    Log.d("BaseActivity", "Keyboard: " + newConfig.keyboard + ", KeyboardHidden: " + newConfig.keyboardHidden);
	}

	/**
	 * A sync starts only for syncType 8 with push sync on, or for syncType 9 with planPlusAutoSync
	 * non-zero. Any other syncType does nothing. The deleted and added handlers below follow the
	 * same rule.
	 */
	protected void onUserChangedRecord(int iType, long id)
	{
		if(App.getPrefLong(getContext(), "syncType", 8L) == 8L)
		{
			if(App.isCloudPushSync(getContext()) == false)
			{
				Log.d("BaseActivity", "Record changed by UI, but push sync not enabled so skipping cloud sync");
				return;
			}
			
			Log.d("BaseActivity", "Record changed by UI, running cloud sync");
			CloudSyncService.startSync(getContext(), 'P', "onUserChangedRecord()");
		}
		else if(App.getPrefLong(getContext(), "syncType", 8L) == 9L)
		{
			if(App.getPrefLong(getContext(), "planPlusAutoSync") == 0)
			{
				Log.d("BaseActivity", "Record changed by UI, but auto sync not enabled so skipping planplus sync");
				return;
			}
			
			Log.d("BaseActivity", "Record changed by UI, running planplus auto sync");
			PlanPlusSyncService.startSync(getContext(), "onUserChangedRecord()", 2);
		}
	}

	protected void onUserDeletedRecord(int iType, long id)
	{
		if(App.getPrefLong(getContext(), "syncType", 8L) == 8L)
		{
			if(App.isCloudPushSync(getContext()) == false)
			{
				Log.d("BaseActivity", "Record changed by UI, but push sync not enabled so skipping cloud sync");
				return;
			}
			
			Log.d("BaseActivity", "Record deleted by UI, running cloud sync");
			CloudSyncService.startSync(getContext(), 'P', "onUserDeletedRecord()");
		}
		else if(App.getPrefLong(getContext(), "syncType", 8L) == 9L)
		{
			if(App.getPrefLong(getContext(), "planPlusAutoSync") == 0)
			{
				Log.d("BaseActivity", "Record changed by UI, but auto sync not enabled so skipping planplus sync");
				return;
			}
			
			Log.d("BaseActivity", "Record changed by UI, running planplus auto sync");
			PlanPlusSyncService.startSync(getContext(), "onUserDeletedRecord()", 2);
		}
	}

	protected void onUserAddedRecord(int iType, long id)
	{
		if(App.getPrefLong(getContext(), "syncType", 8L) == 8L)
		{
			if(App.isCloudPushSync(getContext()) == false)
			{
				Log.d("BaseActivity", "Record changed by UI, but push sync not enabled so skipping cloud sync");
				return;
			}
			
			Log.d("BaseActivity", "Record added by UI, running cloud sync");
			CloudSyncService.startSync(getContext(), 'P', "onUserAddedRecord()");
		}
		else if(App.getPrefLong(getContext(), "syncType", 8L) == 9L)
		{
			if(App.getPrefLong(getContext(), "planPlusAutoSync") == 0)
			{
				Log.d("BaseActivity", "Record changed by UI, but auto sync not enabled so skipping planplus sync");
				return;
			}
			
			Log.d("BaseActivity", "Record changed by UI, running planplus auto sync");
			PlanPlusSyncService.startSync(getContext(), "onUserAddedRecord()", 2);
		}
	}

	@Override
	public Object getSystemService(String name)
	{
		// Tablet sub-screens use the parent activity's services
		if(this.isTabletSubScreen())
		{
			return(m_cActivityParent.getSystemService(name));
		}
		else
			return(super.getSystemService(name));		
	}
	
	protected void verifyXMPP()
	{
		// Only pushSync values 1 and 3 under syncType 8 start or verify the client.
		if(App.getPrefLong(this.getContext(), "syncType", 8L) == 8L &&
		  (App.getPrefLong(this.getContext(), "pushSync", 1L) == 1L ||
		   App.getPrefLong(this.getContext(), "pushSync", 1L) == 3L))
		{
			Log.d("BaseActivity", "verifyXMPP()");
			// Runs on a new thread so the calling thread never waits for the client to start or be
			// verified.
			Thread thread = new Thread()
			{
				@Override
				public void run()
				{
					if(XMPPClient.Instance == null)
						DejaLink.startXMPPClient(BaseActivity.this.getContext());
					else 
						XMPPClient.Instance.verifyXMPPNetwork();
				}
			};
			thread.start();
		}
	}
		
	protected void showPromptYesNoWithCheckbox(String sPrompt, DialogYesNoWithCheckbox.OnDialogResult cCallback)
	{
		m_sPromptWithCheckboxText     = sPrompt;
		m_cPromptWithCheckboxCallback = cCallback;
		// The prompt and callback sit in fields until the dialog is built. A second call before
		// then replaces both.
		showDialog(5889017);
	}
	
	// Returns a context themed for dialogs
	protected Context getDialogContext()
	{
		return(getDialogContext(this.getContext(), m_iThemeID));
	}
	
	public static Context getDialogContext(Context context, int iThemeID)
	{
		Context contextTheme = context;
		
		// Below API 11 the plain context is returned, because the Holo themes need API 11.
		if (App.GetSdkVersion() >= 11)
			contextTheme = getDialogContext11(context, iThemeID);
		
	    return contextTheme;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected Context getDialogContext11()
	{
		return(getDialogContext11(this.getContext(), m_iThemeID));
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static Context getDialogContext11(Context context, int iThemeID)
	{
		ContextThemeWrapper contextTheme = null;
		
		// Theme preference 1 selects the dark Holo dialog; any other value gets the light one.
		if(App.getThemePrefID(iThemeID) == 1)
			contextTheme = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog);
		else
			contextTheme = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog);
		
	    return contextTheme;
	}

	public Context getWhiteDialogContext()
	{
		Context contextTheme = this.getContext();
		
		if (App.GetSdkVersion() >= 11)
			contextTheme = getWhiteDialogContext11();
		
	    return(contextTheme);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public Context getWhiteDialogContext11()
	{
		// Always the light Holo dialog, whatever the theme preference.
		ContextThemeWrapper contextTheme = new ContextThemeWrapper(this.getContext(), android.R.style.Theme_Holo_Light_Dialog);		
	    return(contextTheme);
	}
	
	protected int getThemePrefID()
	{
		return(App.getThemePrefID(m_iThemeID));
	}
	
	protected void onEncryptionRestartedActivity()
	{
		// With no database open there is nothing to sync.
		if(App.DB == null)
			return;
		
		Log.d("BaseActivity", "onEncryptionRestartedActivity()");
		
		if(App.getPrefLong(getContext(), "syncType", 8L) == 8L)
		{
			long lCloudSyncType = App.getPrefLong(this.getContext(), "pushSync", 1L);
			// pushSync 1 always syncs here; pushSync 3 syncs only while Wi-Fi is enabled.
			if(lCloudSyncType == 1L ||
			  (lCloudSyncType == 3L && App.isWifiEnabled(getContext()) == true))
			{
				Log.d("BaseActivity","Running Cloud Sync since encrypted db opened and push sync");
				Runnable runnable = new Runnable()
				{
					@Override
					public void run()
					{
						CloudSyncService.startSync(BaseActivity.this.getContext(), 'P', "onEncryptionRestartedActivity()");
					}				
				};
				
				// m_handler must be set before this runs. The sync starts 10 seconds later rather
				// than right away.
				m_handler.postDelayed(runnable, 10000L);
			}
		}
	}
}
