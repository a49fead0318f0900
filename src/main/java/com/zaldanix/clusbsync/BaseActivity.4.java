package com.zaldanix.clusbsync;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.location.LocationListener;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.activity.ComponentActivity;
import com.zaldanix.clusbsync.GenericOptionList.GenericOption;
import com.zaldanix.clusbsync.LocationPickerDialog.LocationInfo;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public abstract class BaseActivity extends androidx.activity.ComponentActivity implements LocationListener, TitleBarHelper.TitleBar
{
	protected int m_iThemeID = 0;
	protected int m_iContextMenuID;
	protected View.OnCreateContextMenuListener m_cContextMenuListener;
	protected int m_iContextRecordPosition; // A negative value means no record was selected
	protected ArrayList<GenericOptionList.GenericOption> m_arrayAlternateContextItems;
	protected boolean m_bContextMenuVisible;
	protected boolean m_bMaskPrivate;
	protected boolean m_bHidePrivate;
	protected ArrayList<ClSqlDatabase.CategoryInfo> m_cCategoryInfoArray;
	protected int m_iCategoryClickedPosition;

	protected GenericOptionList m_cGenericSelectionDlg;
	protected Object[]          m_oSelectionDlgOptions;
	protected boolean[]         m_bGenericSelectionSelected;
	protected boolean           m_bGenericSelectionAllowMultiple;
	protected String            m_sGenericSelectionMessagePrompt;
	
	// These are used to track the date picker
	protected long     m_lDatePickerDefaultDate;
	protected long	   m_lDateTimePickerDefaultDate;

	protected ProgressDialog      m_dlgGenericProgress;
	protected ClxProgressDialog   m_dlgGenericProgressBar;
	protected Spinner m_spSortBy, m_spScheme, m_spGroupBy;
	
	protected UnlockDialog m_cUnlockDialog;
	protected UnlockDialog m_cUnlockPrivateDialog;
	protected PasswordDialog m_cPasswordUnlockDialog;		
	
	protected String m_sTextInputTitle;
	protected String m_sTextInputMessage;
	protected String m_sTextInputInput;
	protected String m_sTextInputOther;
	protected TextInputDialog.OnTextInputListener m_listenerTextInput;
	
	protected String  m_sPromptWithCheckboxText;
	protected DialogYesNoWithCheckbox.OnDialogResult m_cPromptWithCheckboxCallback;
	
	protected LocationPickerDialog.LocationInfo m_cLocationPickerDialogInfo;
	protected int m_iLocationPickerRequestCode;
	protected boolean m_bLocationPickerShowCompany;
	
	protected FileBrowserDialog.OnFileBrowserDialogResult m_cFileBrowserDialogListener;
	protected String m_sFileBrowserDialogPath;
	
	/**
	 * Android reuses a managed dialog for each showDialog(id) and calls this method before every
	 * showing, so each case copies the current activity fields into the reused dialog. Those
	 * fields must be set before showDialog is called.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
		// Tablet sub-screens skip the framework preparation, but the per-id setup below still
		// runs.
		if(!isTabletSubScreen())
			super.onPrepareDialog(id, dialog);
	    
		switch (id) 
		{
		case 5889012:
			m_cUnlockDialog = (UnlockDialog)dialog;
			// Clearing the first text line keeps text from an earlier showing from appearing
			// again.
			m_cUnlockDialog.setTextLine1(null);
			break;
		case 5889014:
			m_cUnlockPrivateDialog = (UnlockDialog)dialog;
			m_cUnlockPrivateDialog.setTextLine1(null);
			break;
		case 5889011:
			m_cPasswordUnlockDialog = (PasswordDialog)dialog;
			break;
		case 5889013:
			{
				TextInputDialog dialogTextInput = (TextInputDialog)dialog;
				dialogTextInput.setTitle(m_sTextInputTitle);
				dialogTextInput.setMessage(m_sTextInputMessage);
				dialogTextInput.setInput(m_sTextInputInput);
				dialogTextInput.setOther(m_sTextInputOther);
				dialogTextInput.setOnTextInputResult(m_listenerTextInput);
			}
			break;
		case 5889003:
    		m_dlgGenericProgress = (ProgressDialog)dialog;
            break;
		case 5889010:
    		m_dlgGenericProgressBar = (ClxProgressDialog)dialog;
            break;
		case 5889001:
    		{
    			// The array is refreshed before it is copied, so the dialog lists the current
    			// categories.
    			updateCategoryArray();
    			GenericOptionList dlgOptions = (GenericOptionList)dialog;
    			dlgOptions.updateOptions(m_cCategoryInfoArray.toArray(new ClSqlDatabase.CategoryInfo[m_cCategoryInfoArray.size()]));
    		}
    		break;
    	case 5889004:
    		m_cGenericSelectionDlg = (GenericOptionList)dialog;
    		// The canceled flag is reset so a cancel from the previous showing is not read as this
    		// one's result.
    		m_cGenericSelectionDlg.m_bCanceled = false;
    		// When no options are set, the dialog keeps its previous options and selection. The
    		// prompt is always overwritten, even with null.
    		if(m_oSelectionDlgOptions != null)
    		{
    			m_cGenericSelectionDlg.setMultiSelect(m_bGenericSelectionAllowMultiple);
    			m_cGenericSelectionDlg.updateOptions(m_oSelectionDlgOptions);
    			m_cGenericSelectionDlg.m_bSelected = m_bGenericSelectionSelected;
    		}
    		m_cGenericSelectionDlg.m_sMessagePrompt = m_sGenericSelectionMessagePrompt;
    		break;
		case 5889005:
    	{
    		ClxDatePickerDialog dialogDatePicker = (ClxDatePickerDialog)dialog;
    		
    		Calendar cal = Calendar.getInstance();
    		// A default of 0 means today, because Calendar.getInstance() starts at the current
    		// time.
    		if(m_lDatePickerDefaultDate != 0)
    			cal.setTimeInMillis(m_lDatePickerDefaultDate);
             
    		dialogDatePicker.initialize(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    		dialogDatePicker.setSelectedDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    	}
    		break;
    	case 5889022:
    	{
    		ClxDateTimePickerDialog dialogDateTimePicker = ((ClxDateTimePickerDialog)dialog);
    		
    		Calendar cal = Calendar.getInstance();
    		if(m_lDateTimePickerDefaultDate != 0)
    			cal.setTimeInMillis(m_lDateTimePickerDefaultDate);    		
    		
    		dialogDateTimePicker.initialize(cal.getTimeInMillis(), 0L, false);
    	}
    		break;
    	case 5889016:
    		{
    			InvalidDBDialog dlgInvalidDatabase = (InvalidDBDialog)dialog;
    			// Invalid is checked before missing. If neither is true, the type set on an
    			// earlier showing is left as it was.
    			if(ClSqlDatabase.wasDBInvalid(getContext()))
    			{
    				dlgInvalidDatabase.setType(1);
    			}
    			else if(ClSqlDatabase.wasDBMissing(getContext()))
    				dlgInvalidDatabase.setType(0);
    		}
    		break;
    	case 5889015:
    		{
    			CategoryAddEditDeleteDialog dlgCategoryEdit = (CategoryAddEditDeleteDialog)dialog;
    			String[] saCategories = getCategories(m_iCategoryClickedPosition);
    			dlgCategoryEdit.setCategories(saCategories);
    		}
    		break;
    	case 5889008:
    		{
    			GenericOptionList dlgOptions = (GenericOptionList)dialog;
    			ArrayList<ClSqlDatabase.CategoryInfo> arrayDlgCategoryInfo = new ArrayList<ClSqlDatabase.CategoryInfo>();
    			boolean bMultiSelect = isCategoryFilterMultiSelect();
    			
    			// Make sure the category array is initialized
    			if(m_cCategoryInfoArray == null)
    				initializeCategoryInfoArray();
    			
    			// Check whether any category other than 'No Category' is selected
				boolean bNoGroup = false; 
				boolean bAllChecked = true;
				// bNoGroup becomes true as soon as any checked category has a special code other
				// than 90.
				Iterator<ClSqlDatabase.CategoryInfo> it = m_cCategoryInfoArray.iterator();
				while(it.hasNext())
				{
					ClSqlDatabase.CategoryInfo category = (ClSqlDatabase.CategoryInfo)it.next();
					if(category.m_bChecked && category.m_iSpecialCode != 90)
					{
						bNoGroup = true;
						break;
					}
				}
    			
    			ClSqlDatabase.CategoryInfo allCategories = null;    			
    			int iArraySize = m_cCategoryInfoArray.size();
    			// Code 100 is held back and appended last. Code 90 is dropped in multiselect mode,
    			// and in single select when no other category is checked. bAllChecked stays true
    			// only when no category other than code 90 is checked.
    			for(int i=0; i<iArraySize; i++)
    			{
    				ClSqlDatabase.CategoryInfo category = m_cCategoryInfoArray.get(i);
    				// Do not add the 'All Categories' item until the end
    				if(category.m_iSpecialCode == 100)
    					allCategories = category;
    				// Never add the 'No Category' item if it is multiselect
    				else if(bMultiSelect && category.m_iSpecialCode == 90)
    				{
    				}
    				// If this isn't multiselect and nothing is selected do not show the No Category option
    				else if(!bMultiSelect && category.m_iSpecialCode == 90 && !bNoGroup)
    				{
    				}
    				else
    					arrayDlgCategoryInfo.add(category);
    				
    				if(category.m_bChecked && category.m_iSpecialCode != 90)
    					bAllChecked = false;
    			}
    			
    			// Appending here keeps code 100 at the end of the dialog list.
    			arrayDlgCategoryInfo.add(allCategories);

    			// If nothing is selected in a multi-select then check every category
				if(bAllChecked && bMultiSelect)
				{
					for(int i=0; i<iArraySize; i++)
						m_cCategoryInfoArray.get(i).m_bChecked = true;
				}
       	
    			dlgOptions.updateOptions((ClSqlDatabase.CategoryInfo[])arrayDlgCategoryInfo.toArray(new ClSqlDatabase.CategoryInfo[arrayDlgCategoryInfo.size()]));
    		}
    		break;
    	case 5889017:
    		{
    			DialogYesNoWithCheckbox dialogYesNo = (DialogYesNoWithCheckbox)dialog;
    			dialogYesNo.m_sPrompt = m_sPromptWithCheckboxText;
    			dialogYesNo.m_cDialogResultCallback = m_cPromptWithCheckboxCallback;
    		}
    		break;
    	case 5889018:
    		{
    			LocationPickerDialog dialogLocationPicker = (LocationPickerDialog)dialog;
    			// The picker and the address dialog share this object. It is created empty so
    			// neither one receives null.
    			if(m_cLocationPickerDialogInfo == null)
    				m_cLocationPickerDialogInfo = new LocationInfo();
    			
    			dialogLocationPicker.setLocation(m_cLocationPickerDialogInfo);
    			dialogLocationPicker.setLocationPickerDialogListener(new LocationPickerDialog.LocationPickerDialogListener()
    			{
					@Override
					public void onResults(boolean bGetAddress, LocationInfo info) 
					{
						// The request code is read when the result arrives, not when the dialog is
						// prepared.
						onLocationResult(m_iLocationPickerRequestCode, bGetAddress, info);
					}
    			});
    			dialogLocationPicker.setShowCompany(m_bLocationPickerShowCompany);
    		}
    		break;
    	case 5889019:
    		{
    			FileBrowserDialog dialogFileBrowser = (FileBrowserDialog)dialog;
    			dialogFileBrowser.setOnFileBrowserDialogResultListener(m_cFileBrowserDialogListener);
    			dialogFileBrowser.setPath(m_sFileBrowserDialogPath);
    		}
    		break;
    	case 5889020:
    		{
    			LocationAddressDialog dialogLocationAddress = (LocationAddressDialog)dialog;
    			if(m_cLocationPickerDialogInfo == null)
    				m_cLocationPickerDialogInfo = new LocationInfo();
    			
    			dialogLocationAddress.setAddress(m_cLocationPickerDialogInfo.Company, 
    					m_cLocationPickerDialogInfo.Street, 
    					m_cLocationPickerDialogInfo.City, 
    					m_cLocationPickerDialogInfo.State, 
    					m_cLocationPickerDialogInfo.Zip,
    					m_cLocationPickerDialogInfo.Country);
    			
    			dialogLocationAddress.setShowCompany(m_bLocationPickerShowCompany);
    			dialogLocationAddress.setLocationAddressListener(new LocationAddressDialog.LocationAddressListener()
    			{
					@Override
					public void onResults(boolean bOK, String sCompany, String sAddress, String sCity, String sState, String sZip, String sCountry) 
					{
						// Only OK copies the fields into the shared info and reports it. Cancel
						// changes nothing and sends no result.
						if(bOK)
						{
							m_cLocationPickerDialogInfo.Company = sCompany;
							m_cLocationPickerDialogInfo.Street = sAddress;
							m_cLocationPickerDialogInfo.City = sCity;
							m_cLocationPickerDialogInfo.State = sState;
							m_cLocationPickerDialogInfo.Zip = sZip;
							m_cLocationPickerDialogInfo.Country = sCountry;
							
							onLocationResult(m_iLocationPickerRequestCode, bOK, m_cLocationPickerDialogInfo);
						}
					}
    			});
    		}
    		break;
    	case 5889021:
    		{
    			DialogTTS dialogTTS = (DialogTTS)dialog;
    			dialogTTS.setTTSHelper(App.m_cTTSHelper);
    		}
    		break;
		case 5889000:
			{
				GenericOptionList dialogOptions = (GenericOptionList)dialog;
				
				// Reset the canceled flag
				dialogOptions.m_bCanceled = false;
				
				// When no alternate items exist, the dialog keeps the options it already had.
				if(m_arrayAlternateContextItems != null)
				{
					dialogOptions.updateOptions(m_arrayAlternateContextItems.toArray(new GenericOptionList.GenericOption[m_arrayAlternateContextItems.size()]));
				}
				
				// The haptic feedback mode depends on whether a record was clicked or not
				if(m_iContextRecordPosition >= 0)
					dialogOptions.m_iHapticModeOnShow = 0;
				else
					dialogOptions.m_iHapticModeOnShow = -1;
			}
		}
	}
	
	protected void displayAlternateContextMenu(ContextMenu menu)
	{	
		// The list is built and shown only when it is null or empty. A non-empty list from an
		// earlier call leaves this method doing nothing.
		if(m_arrayAlternateContextItems == null || m_arrayAlternateContextItems.size() == 0)
		{
			int iMenuItemCount = menu.size();
			if(iMenuItemCount > 0)
			{
				m_arrayAlternateContextItems = new ArrayList<GenericOption>();
				for(int i=0; i<iMenuItemCount; i++)
				{
					// Only visible items are copied, so visibility set in adjustContextMenu
					// carries over. A checked item is also marked active.
					if(menu.getItem(i).isVisible())
					{
						GenericOption option = new GenericOption(menu.getItem(i).getItemId(), menu.getItem(i).getTitle().toString());
						option.m_cIconDrawable = menu.getItem(i).getIcon();
						option.m_bChecked = menu.getItem(i).isChecked();
						if(option.m_bChecked)
							option.m_bActive = true;
						
						// The color scheme item is left out of the list
						if(menu.getItem(i).getItemId() != R.id.item_menu_colorscheme)
							m_arrayAlternateContextItems.add(option);
					}
				}
			}
			
			m_bContextMenuVisible = true;
			// Selections are refreshed before showing so they match the current spinner and
			// preference state.
			adjustAlternateContextMenu();
			showDialog(5889000);
		}
	}
	
	protected void adjustAlternateContextMenu()
	{
		if(m_arrayAlternateContextItems != null)
		{
			GenericOption option;
			for(int i=0; i<m_arrayAlternateContextItems.size(); i++)
			{
				option = (GenericOption)m_arrayAlternateContextItems.get(i);
				// Update the font text
				if(option.m_lID == 2131166502L)
				{
					option.m_sSelection = getFontSelectedString();
				}
				
				// Spinner-backed selections update only when that spinner exists. Otherwise the
				// option keeps its old text.
				if(m_spScheme != null)
				{
					if(option.m_lID == 2131166483L) // color scheme
					{
						if(m_spScheme != null)
							option.m_sSelection = ((Utility.SpinnerItem)m_spScheme.getSelectedItem()).toString();
					}
				}
				
				if(m_spSortBy != null)
				{
					if(option.m_lID == 2131166529L) // sort by
					{
						if(m_spSortBy != null)
							option.m_sSelection = ((Utility.SpinnerItem)m_spSortBy.getSelectedItem()).toString();
					}
				}
				
				if(m_spGroupBy != null)
				{
					if(option.m_lID == 2131166504L) // group by
					{
						if(m_spGroupBy != null)
							option.m_sSelection = ((Utility.SpinnerItem)m_spGroupBy.getSelectedItem()).toString();
					}
				}
				
				// Show the current selection name
				if(option.m_lID == 2131166498L ||
				   option.m_lID == 2131166497L ||
				   option.m_lID == 2131166484L ||
				   option.m_lID == 2131166496L || 
				   option.m_lID == 2131166485L ||
				   option.m_lID == 2131166499L)
				{
					option.m_sSelection = getContextMenuSelectionName();
				}
				
				// Update the check box selections
				if(option.m_lID == 2131166526L || 
				   option.m_lID == 2131166528L)
				{
					option.m_bCheckable = true;
				}
				
				if(option.m_lID == 2131166528L)
				{
					// Checked only if private records are neither masked nor hidden
					option.m_bChecked = (!m_bMaskPrivate && !m_bHidePrivate);
				}
				
				if(option.m_lID == 2131166525L &&
				   App.isPlanPlus(getContext()))
				{
					option.m_bCheckable = true;
				}
			}
		}
	}
	
	/**
	 * Alternate menu choices take the same path as regular menu items, using the same ID.
	 */
	protected void onAlternateContextMenu(int iMenuID)
	{
		onMenuItem(iMenuID);
	}
	
	protected void adjustContextMenu(ContextMenu menu) 
	{ 
		// Called with no menu info.
		adjustContextMenu(menu, null);
	}
	
	protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo) 
	{ 
		// We need to find this item and modify the menu item text depending on the theme
		MenuItem miTheme = menu.findItem(R.id.item_menu_changetheme);
		if(miTheme != null)
		{
			// Dark themes offer the light scheme title, and every other theme offers the dark one.
			if(m_iThemeID == R.style.CLTheme_Black || m_iThemeID == R.style.CLThemeCard_Black)
				miTheme.setTitle(R.string.colorscheme_light);
			else
				miTheme.setTitle(R.string.colorscheme_dark);
		}
		
		long lMaskPrivatePreference = App.getPrefLong("maskPrivate", 0L);
		long lHidePrivatePreference = App.getPrefLong("hidePrivate", 0L);
		
		// Hide the show private item if private records are neither masked nor hidden
		MenuItem miShowPrivate = menu.findItem(R.id.item_menu_showprivate);
		if(miShowPrivate != null)
		{
			// The item is hidden only when a database exists and both preferences are 0.
			if(App.DB != null && lMaskPrivatePreference == 0 && lHidePrivatePreference == 0)
				miShowPrivate.setVisible(false);
		}

		if(menu.findItem(R.id.item_menu_colorscheme) != null)
			menu.findItem(R.id.item_menu_colorscheme).setVisible(false);
		
		if(menu.findItem(R.id.item_menu_changetheme) != null)
			menu.findItem(R.id.item_menu_changetheme).setVisible(false);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// With no menu ID set, no context menu is built.
		if(m_iContextMenuID != 0)
		{
			// Adjusting must happen before conversion, because the alternate list copies titles,
			// icons and visibility at that moment.
			this.getMenuInflater().inflate(m_iContextMenuID, menu);
			adjustContextMenu(menu);
			displayAlternateContextMenu(menu);
			
			// The alternate context menu is shown instead, so clear the base menu
			menu.clear();
		}
	}	
	
	protected void setupListItemContextMenu()
	{
		ListView listView = getListView();
		ExpandableListView expandedList = getExpandableListView();
		// A ListView takes priority over an expandable list. If neither exists, no listener is
		// registered.
		if(listView != null)
			setupListItemContextMenu(listView);
		else if(expandedList != null)
			setupListItemContextMenu(expandedList);
	}

	protected void setupListItemContextMenu(final ListView listView)
	{
		// The listener is attached only when a context menu ID is set.
		if(m_iContextMenuID != 0)
			listView.setOnCreateContextMenuListener(m_cContextMenuListener);
	}
	
	protected void setupListItemContextMenu(ExpandableListView expandedList)
	{
		if(m_iContextMenuID != 0)
			expandedList.setOnCreateContextMenuListener(m_cContextMenuListener);
	}
}
