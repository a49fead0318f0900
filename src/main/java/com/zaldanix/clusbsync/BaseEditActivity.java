package com.zaldanix.clusbsync;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Base class for add/edit activities. Handles the common intent extras,
 * templates and autocomplete fields.
 */
public abstract class BaseEditActivity extends BaseActivity implements TitleBarHelper.TitleBar
{
    public static final String INTENTEXTRA_ID                      = "id";
    public static final String INTENTEXTRA_COPY                    = "extraCopyRecord";
    public static final String INTENTEXTRA_FOCUSFIELD              = "extraFocusField";
    public static final String INTENTEXTRA_NOTE                    = "extraNote";
    public static final String INTENTEXTRA_CATEGORY                = "extraCategory";
    public static final String INTENTEXTRA_K9EMAILFILE             = "extraK9EmailFile";
    public static final String INTENTEXTRA_MULTICONTACTNAMES       = "extraMultiContactNames";
    public static final String INTENTEXTRA_MULTICONTACTIDS         = "extraMultiContactIds";
    public static final String INTENTEXTRA_TEMP_RECORD             = "extraTempRecord";
    public static final String INTENTEXTRA_ISTEMPLATE              = "extraIsTemplate";
    public static final String INTENTEXTRA_CREATETEMPLATEFROMID    = "extraCreateTemplateFromID";
    public static final String INTENTEXTRA_PRIVATE                 = "extraPrivate";
    
    /**
     * The default Value to put in extraFocusField. This usually means we do nothing.
     */
    public static final int    FOCUS_DEFAULT = 0;
    
    public static final int    FOCUS_NOTE    = 1;
    
    public static final int    AUTOCOMPLETE_FIELDID_SUBJECT_EVENT          = 4;
    public static final int    AUTOCOMPLETE_FIELDID_SUBJECT_TASK           = 5;
    public static final int    AUTOCOMPLETE_FIELDID_SUBJECT_MEMO           = 6;
    public static final int    AUTOCOMPLETE_FIELDID_SUBJECT_HISTORY        = 7;
    public static final int    AUTOCOMPLETE_FIELDID_PROJECT_TASK           = 8;
    public static final int    AUTOCOMPLETE_FIELDID_VENDOR_EXPENSE         = 9;
    public static final int    AUTOCOMPLETE_FIELDID_SUBJECT_PLANPLUS_MISSION = 10;
    public static final int    AUTOCOMPLETE_FIELDID_SUBJECT_PLANPLUS_VALUE   = 11;

    /**
     * Result code returned when the record was deleted.
     */
    protected static final int RESULT_DELETED = -10;
    
    /**
     * Reported by finish() once the instance state has been saved. While it is set, finish() does
     * not save the record.
     */
    protected static final int RESULT_SAVED_INSTANCE = -11;
    
    /**
     * The value of this will determin which field gets focus on the screen.
     */
    protected int m_focusField = FOCUS_DEFAULT;
    
    protected int m_iResultCode = RESULT_OK;

    @Deprecated
    protected Uri mUri = null;

    /**
     * ID of the current record. If it is -1 then it is a new record.
     */
    protected long m_lRecordID = -1;
    
    /**
     * Set to true if we are supposed to make a copy of the passed in
     * record rather than edit the existing record.
     */
    protected boolean m_bCopyRecord = false;
    
    /**
     * An array of existing link IDs if we are editing a record. This is
     * used to maintain the hasHistory field. If this is null, the record
     * is new.
     */
    protected String[] m_sExistingLinkIds = null;
    
    /**
     * Coordinates of the location picked from autocomplete.
     */
    protected double m_dLocationLongitude = 0;
    protected double m_dLocationLatitude  = 0;
    
    /**
     * Set when the record was opened as a temporary record.
     */
    protected boolean m_bTempRecord = false;
    
    /**
     * The record is currently a template.
     */
    protected boolean m_bIsTemplate = false;
    
    /**
     * We are currently loading from a template so we can suppress some events.
     */
    protected boolean m_bLoadingFromTemplate = false;
    
    /**
     * ID of the record the new template is created from.
     */
    protected long m_lTemplateFromID = 0;
    
    /**
     * The template dialog has already been shown. We only show it once per create
     * to prevent from be continuously displayed while rotating.
     */
    protected boolean m_bShowedTemplateDialog = false;
    
    /**
     * Set to true in onActivityResult() to tell our subclass to it should skip loading
     * record from database, since we just did and are just returning from an activity
     * that possibly changed the information.
     */
    protected boolean m_bSkipLoad = false;
    
    /**
     * Tracks one autocomplete field and whether its text was edited, so saveAutocompleteValues()
     * stores values of edited fields only.
     */
    public class AutoCompleteFieldInfo
    {
        public boolean Changed = false;
        public long FieldID;
        public AutoCompleteTextView View;
        
        public AutoCompleteFieldInfo(AutoCompleteTextView autoCompTextView, long fieldID)
        {
            View = autoCompTextView;
            FieldID = fieldID;
        }
    }
    protected ArrayList<AutoCompleteFieldInfo> m_arrayAutocompleteFields = new ArrayList<AutoCompleteFieldInfo>();
    
    public static final String TAG = "BaseEditActivity";

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        
    	Intent intent = getIntent();
    	if(intent != null)
    	{
			parseExtras(intent.getExtras());
    	}		
	}

	@Override
	protected void initializeView()
	{
		super.initializeView();
		
		m_iContextMenuID = R.menu.item_memu;
		// A context view set by a subclass is kept; only an unset one (0) gets the default.
		if(m_iContextViewID == 0) m_iContextViewID = R.id.SpinnerFontSize;
	}
	
    /**
     * Stores the ";" separated link IDs as the existing links of an already saved
     * record, so updateLinkedContactsHasHistory() can tell which links changed.
     */
    @Override
    protected void addLinks(String sNewLinkID, String sName)
    {
        super.addLinks(sNewLinkID, sName);
        
        m_sExistingLinkIds = CL_Tables.listToArray(sNewLinkID, ";");
        // A record without an ID (<= 0) has no originals, so all its links will count as new.
        if(m_lRecordID <= 0) m_sExistingLinkIds = null;
    }
    
	protected void loadRecord()
    {
        // Cleared on every load so links of an earlier record are not taken as originals;
        // addLinks() fills them again.
        m_sExistingLinkIds = null;
		
		if(m_bCopyRecord) DejaLink.toastMessage(getContext(), getString(R.string.copy_record_information));
    }

	public void loadRecord(long lID)
	{
		m_lRecordID = lID;
		
		loadRecord();
	}
	
	public boolean onTitleBar(int iItemID)
	{
		boolean bHandled = true;
		
		switch(iItemID)
		{
			// Items TITLEBAR_ADD to TITLEBAR_SAVE save, and TITLEBAR_HOME and TITLEBAR_BACK ask before discarding. False leaves any other item to
			// the caller.
			case TitleBarHelper.TITLEBAR_ADD:
			case TitleBarHelper.TITLEBAR_EDIT:
			case TitleBarHelper.TITLEBAR_SAVE:
				onSave();
				break;
			case TitleBarHelper.TITLEBAR_HOME:
			case TitleBarHelper.TITLEBAR_BACK:
				onCancelConfirm();
				break;

			default:
				bHandled = false;
				break;
		}
		
		return bHandled;
	}
	
    /**
     * Handle menu items
     */
	@Override
    protected boolean onMenuItem(int iItemID)
    {
        // The result comes from super only; items handled here do not change it.
        boolean	bHandled = super.onMenuItem(iItemID);

        switch (iItemID)
        {
	        case R.id.item_menu_save:
	        	onSave();
	    		break;
	        case R.id.item_menu_save_and_send:
	        	onSaveAndSend();
	    		break;
	        case R.id.item_menu_cancel:
	        	onCancelConfirm();
	        	break;
	        case R.id.item_menu_template:
	        	onUseTemplate();
	        	break;
        }
        
        return bHandled;
    }
	
    /**
     * Saves the cursor position of the focused EditText and whether the
     * template dialog was already shown.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);

        try
        {
            Log.d(TAG, "onSaveInstanceState() START");

            if(outState != null)
            {
	            // Save the position of the focused EditText
	            View viewFocused = getCurrentFocus();
	            if(viewFocused != null && viewFocused instanceof EditText)
	            {
	                outState.putInt("editViewPos", ((EditText)viewFocused).getSelectionStart());
	            }
	            outState.putBoolean("m_bShowedTemplateDialog", m_bShowedTemplateDialog);
            }

            Log.d(TAG, "onSaveInstanceState() END");
        }
        catch (Exception e)
        {
            Log.e(TAG, "onSaveInstanceState()", e);
        }
        
        // Until the activity resumes, finish() skips saving the record and reports
        // RESULT_SAVED_INSTANCE to the caller instead of RESULT_OK.
        m_iResultCode = RESULT_SAVED_INSTANCE;
    }

    /**
     * Restore the editText view and its postion.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        
        if(savedInstanceState != null)
        {
            try
            {
                // Get the position of the focused EditText
                View viewFocused = getCurrentFocus();
                // The saved position is applied to whichever EditText has focus after restore, and
                // is 0 if none was saved.
                if(viewFocused != null && viewFocused instanceof EditText)
                {
                    ((EditText)viewFocused).setSelection(savedInstanceState.getInt("editViewPos"));
                }
                // Keeps the template prompt from showing again after rotation.
                m_bShowedTemplateDialog = savedInstanceState.getBoolean("m_bShowedTemplateDialog");
            }
            catch (Exception e)
            {
                Log.e(TAG, "onRestoreInstanceState()", e);
            }
            
        }
    }

    @Override
	public void finish()
	{
		try
		{
			// Closing saves the record only while the result is still
			// OK. After onSaveInstanceState() the code is RESULT_SAVED_INSTANCE until onResume(),
			// so a finish() in between neither saves nor reports OK. Errors while saving are only logged, so
			// super.finish() still runs.
			if(m_iResultCode == RESULT_OK && m_bClosingForEncryptionReload == false)
			{
				saveRecord();
			}
			
			saveResult(m_iResultCode);		
		}
		catch(Exception e){ Log.e(TAG, "finish()", e); }			
		
		super.finish();
	}

	/**
	 * @return An intent that will be populated with additional information and returned as
	 * the return object of the activity. For example this can include information
	 * about a tab viewer activity that has changed records.
	 */
	protected Intent getResultIntent()
	{
		return null;
	}
	
	/**
	 * Stores the code so the next finish() reports the same value. The result intent is attached
	 * only when getResultIntent() returns one.
	 */
	protected void saveResult(int iResult)
	{		
		Intent intent = getResultIntent();
		m_iResultCode = iResult;
		
		if(intent != null)
		{
			this.setResult(m_iResultCode, intent);
		}
		else
		{
			this.setResult(m_iResultCode);
		}
	}
	
    @Override
	protected void onResume()
	{
		super.onResume();
		
		if(App.isDBAvailable() == false) finish();
		
        // Runs on every resume; useTemplatePromptOnLaunch() limits it to one prompt.
        if(useTemplatePromptOnLaunch()) showTemplateDialog(true);
	}

    @Override
	protected void onPostResume()
	{
		super.onPostResume();
		
		// Back in the foreground, so closing saves the record again. Done after every onResume(),
		// as subclasses read RESULT_SAVED_INSTANCE there to skip reloading the record.
		if(m_iResultCode == RESULT_SAVED_INSTANCE) m_iResultCode = RESULT_OK;
	}

	/**
	 * An empty sort order is valid. Text that is not a number, or one too large for an int, shows
	 * a message, puts the focus on the field and returns false, so the caller does not save.
	 */
	protected boolean isSortOrderValid(EditText editSortOrder)
	{
		String sSortOrder = editSortOrder.getText().toString();
		if(sSortOrder.length() > 0)
		{
			try
			{
				Integer.parseInt(sSortOrder);
			}
			catch(NumberFormatException e)
			{
				Toast.makeText(getContext(), R.string.invalid_sort_order, Toast.LENGTH_SHORT).show();
				editSortOrder.requestFocus();
				return false;
			}
		}
		return true;
	}

    @Override
    protected void onCategoryAdd(String sName)
    {
        try
        {
            super.onCategoryAdd(sName);
            
            // If we have not yet loaded our Hashtable, do so
            if(m_hashCategoryInfo == null) initializeCategoryInfoArray();

            if(m_hashCategoryInfo != null)
            {
                ClSqlDatabase.CategoryInfo cCategoryInfo = null;
                // An empty name uses the category with special code 100; others are looked up by
                // upper-case name. A private category marks the record private through
                // onMarkPrivate().
                if(sName == null || sName.length() == 0) cCategoryInfo = App.DB.getCategoryInfoBySpecialCode(100);
                else cCategoryInfo = m_hashCategoryInfo.get(sName.toUpperCase());

                if(cCategoryInfo != null && cCategoryInfo.m_bPrivate) onMarkPrivate();
            }        
        }
        catch (Exception e){ Log.e(TAG, "onCategoryAdd()", e); }
    }

    /**
     * This is intented to be overriden by subclasses that want to be called to
     * mark the current record private.
     */
    protected void onMarkPrivate(){}
    
    /**
     * @return Is this edit screen only allowed to be a certain size?
     */
    protected boolean isSmallEditScreen()
    {
    	// DISPLAYSIZE_TYPEA is one of the two sizes getFontSizes() offers.
    	if(m_iDisplaySizeID == DisplaySize.DISPLAYSIZE_TYPEA) return true;
    	
    	return false;
    }
    
	protected void onSave()
	{
		finish();
	}

	@Override
	protected boolean onBack()
	{
		this.onSave();
		return false;
	}
	
    protected void addContactsFromK9Email(K9Email k9Email)
    {
        if(k9Email == null) return;
        if(App.DB == null) return;
        
        ArrayList<K9Email.ContactInfo> arrayContactInfo = k9Email.getAllContactInfo();
        if(arrayContactInfo != null && arrayContactInfo.size() > 0)
        {
            for(K9Email.ContactInfo contactInfo : arrayContactInfo)
            {            
                // Entries without an email, or whose email equals k9Email.Account ignoring case,
                // are not linked.
                if(contactInfo.Email != null && k9Email.Account != null && contactInfo.Email.equalsIgnoreCase(k9Email.Account) == false)
                {
                    long[] lContactIDs = App.DB.findContact(contactInfo.Name, null, contactInfo.Email);
                    // Only the first matching contact is linked.
                    if(lContactIDs != null && lContactIDs.length > 0) addLink(lContactIDs[0], contactInfo.Name);
                    else 
                    {
                        // We did not find a match, so add the name as a loose value
                        String sLoose = contactInfo.Name;
                        if(contactInfo.Email != null && contactInfo.Email.length() > 0) sLoose = contactInfo.Email;
                        
                        // An unmatched entry is linked with ID 0, by email when it has one,
                        // otherwise by name.
                        addLink(0, sLoose);
                    }
                }
            }
        }
    }
	
	protected void onCancelConfirm()
	{
		// Verify first
        AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());
        dlg.setTitle(R.string.app_name);

        dlg.setMessage(R.string.discard_changes);

        DialogInterface.OnClickListener listenerYes = new DialogInterface.OnClickListener()
        { 
                public void onClick(DialogInterface dlg, int sumthin)
                {
                	onCancel();
                }
        };
        
        dlg.setPositiveButton(R.string.Yes, listenerYes);
        dlg.setNegativeButton(R.string.Cancel, null);
        dlg.show();
	}
	
	protected abstract void onCancel();
	
    /**
     * Since the class may no longer be runnning we need to use information
     * from the intent to determine what information to load when we are
     * back running.
     */
    protected void parseExtras(Bundle extras)
    {
    	if(extras == null) return;

    	// Extras can only switch these flags on; a missing extra keeps the current value. The
    	// template source ID is read only for templates.
    	if(extras.getBoolean(INTENTEXTRA_COPY, false) == true) m_bCopyRecord = true;
    	m_focusField = extras.getInt(INTENTEXTRA_FOCUSFIELD, FOCUS_DEFAULT);
    	if(extras.getBoolean(INTENTEXTRA_TEMP_RECORD, false) == true) m_bTempRecord = true;
		if(extras.getBoolean(INTENTEXTRA_ISTEMPLATE, false) == true) 
		{
			m_bIsTemplate = true;
			m_lTemplateFromID = extras.getLong(INTENTEXTRA_CREATETEMPLATEFROMID, 0);
		}
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, 
			Intent intentData)
	{
		super.onActivityResult(requestCode, resultCode, intentData);
		
		switch (requestCode)
		{
			case ACTIVITY_CONTACTPICKER:
			case ACTIVITY_CATEGORYPICKER:
			{
				// After these requests the record is already loaded, so subclasses skip reloading
				// it.
				m_bSkipLoad = true;
			}
		}
	}
	
	/**
	 * @return The theme used by edit screens.
	 */
	@Override
	protected int calculateThemeID()
	{
		return R.style.CLTheme_White_App;
	}

	/**
	 * Rebuilds the view and reloads the record when the display size changes.
	 */
	protected void onChangeDisplaySize(int iNewDisplaySizeID)
	{
		// Read before super runs, so the view is rebuilt only when the size really changes.
		int iOldSize = m_iDisplaySizeID;
		
    	super.onChangeDisplaySize(iNewDisplaySizeID);
    	
		if(iOldSize != iNewDisplaySizeID)
		{
	    	// The size actually changed so lets change it and recreate the view
	    	initializeView();
	    	loadRecord();
		}
	}

    /**
     * @return The display sizes offered on edit screens.
     */
    protected Utility.SpinnerItem[] getFontSizes()
    {
        Utility.SpinnerItem[] spinner = new Utility.SpinnerItem[2];
        
        spinner[0] = new Utility.SpinnerItem(DisplaySize.getDisplaySizeName(getContext(), DisplaySize.DISPLAYSIZE_DELIGHTFUL), DisplaySize.DISPLAYSIZE_DELIGHTFUL); 
        spinner[1] = new Utility.SpinnerItem(DisplaySize.getDisplaySizeName(getContext(), DisplaySize.DISPLAYSIZE_TYPEA), DisplaySize.DISPLAYSIZE_TYPEA);
        
        return spinner;
    }
    
    /**
     * Shows the context menu of the m_iContextViewID view, or of the
     * m_iViewParentID view if no context view is set.
     */
    @Override
    protected void onOptions()
    {
    	super.onOptions();
    	
    	// The context view takes precedence over the parent view. initializeView() defaults it to
    	// the font size spinner.
    	if(m_iContextViewID != 0)
    	{
    		View view = findViewById(m_iContextViewID);
    		if(view != null)
    		{
    			view.showContextMenu();
    		}
    	}
    	else if(m_iViewParentID != 0)
    	{
    		View view = findViewById(m_iViewParentID);
    		if(view != null)
    		{
    			view.showContextMenu();
    		}
    	}
    }

    /**
     * Hides delete for new records, shows the template item for records that
     * are not templates and hides save and send when it is not supported.
     */
    @Override
    protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.adjustContextMenu(menu, menuInfo);
        
        // Records without an ID (<= 0) are new and have nothing to delete.
        if(m_lRecordID <= 0) menu.findItem(R.id.item_menu_delete).setVisible(false);
        if(m_bIsTemplate == false) menu.findItem(R.id.item_menu_template).setVisible(true);
        if(hasSaveAndSend() == false) menu.findItem(R.id.item_menu_save_and_send).setVisible(false);
    }

    protected boolean hasSaveAndSend()
    {
        return false;
    }

	public long getAddDate()
	{
		return 0;
	}
	
	/**
	 * Updates hasHistory only for contacts whose link was added or removed since the record was
	 * loaded. Example: originals {5, 8} and new {8, 9} give contact 9 the value 1. Contact 5 gets
	 * 1 or 2 depending on whether it still has history, and contact 8 is left alone.
	 */
	protected void updateLinkedContactsHasHistory()
	{
	    // Contacts will need to update their hasHistory field
        ContentValues cv = new ContentValues();
	    String[] sNewLinkedContactIDs = CL_Tables.listToArray(getLinkIds(), ";");
        String[] sOriginalLinkedContactIDs = m_sExistingLinkIds;
	    int iOriginals = 0;
	    // m_sExistingLinkIds is null for new records, so every current link counts as new.
	    if(sOriginalLinkedContactIDs != null) iOriginals = sOriginalLinkedContactIDs.length;
	    int iNewItems = 0;
	    if(sNewLinkedContactIDs != null) iNewItems = sNewLinkedContactIDs.length;

	    // For new items we assume they have history
	    cv.clear();
	    cv.put("hasHistory", 1);
	    for(int iNew = 0; iNew < iNewItems; iNew++)
	    {
	        boolean bExistsInOriginals = false;
	        for(int iOriginal = 0; iOriginal < iOriginals; iOriginal++)
	        {
	            // If it exists in both lists, it hasn't changed, so don't change it
	            if(sNewLinkedContactIDs[iNew].equalsIgnoreCase(sOriginalLinkedContactIDs[iOriginal])) 
	            {
	                bExistsInOriginals = true;
	                break;
	            }
	        }
	        if(bExistsInOriginals == false) 
	            App.DB.updateContact(Long.parseLong(sNewLinkedContactIDs[iNew]), cv);
	    }

	    // For old items we verify history
	    cv.clear();
	    cv.put("hasHistory", 2);
	    for(int iOriginal = 0; iOriginal < iOriginals; iOriginal++)
	    {
	        boolean bExistsInNew = false;
	        for(int iNew = 0; iNew < iNewItems; iNew++)
	        {
	            // If it exists in both lists, it hasn't changed, so don't change it
	            if(sNewLinkedContactIDs[iNew].equalsIgnoreCase(sOriginalLinkedContactIDs[iOriginal])) bExistsInNew = true;
	        }
	        if(bExistsInNew == false)
	        {
	            long lContactID = Long.parseLong(sOriginalLinkedContactIDs[iOriginal]);
                // The value is picked per contact; the 2 put before the loop is replaced before
                // every update.
                if(Record.hasHistory(getContext(), lContactID) == true) cv.put("hasHistory", 1);
                else cv.put("hasHistory", 2);
	            App.DB.updateContact(lContactID, cv);
	        }
	    }
	}
	
    protected void cursorToUI(Cursor cursor)
    {
    }
    
    /**
     * Edit screens do not use speech recognition.
     */
    @Override
    protected boolean useSpeechRecognition() { return false; }
    
    public boolean isTempRecord()
    {
        return m_bTempRecord;
    }

public class AutocompleteAddressArrayAdapter extends BaseAdapter implements Filterable
{
    protected Context m_cContext = null;
    
    public Filter m_filter = null;
    public ArrayList<AddressAutocompleteInfo> m_array = new ArrayList<AddressAutocompleteInfo>();
    protected boolean m_bWasCleared = false;
    
    public AutocompleteAddressArrayAdapter(Context context)
    {        
        m_cContext = context;
        m_filter = new Filter()
        {
            protected FilterResults performFiltering(CharSequence constraint)
            {
                FilterResults filterResults = new FilterResults();
                
                // Filtering is done by AutocompleteAddressTextWatcher. This filter returns m_array
                // unchanged whatever the constraint, so the dropdown shows what the watcher last
                // loaded.
                filterResults.count = m_array.size();
                filterResults.values = m_array;
                
                return filterResults;
            }
            
            protected void publishResults(CharSequence constraint, FilterResults results)
            {               
                notifyDataSetChanged();
            }
        };
    }
    public int getCount() { return m_array.size(); }
    public AddressAutocompleteInfo getItem(int position) { return m_array.get(position); }
    public long getItemId(int position) { return position; }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        AddressAutocompleteInfo data = getItem(position);

        View view = convertView;
        if(view == null)
        {
            view = View.inflate(m_cContext, R.layout.address_autocomplete, null);
        }

        ImageView imageViewLogo = (ImageView)view.findViewById(R.id.imageViewLogo);
        TextView textViewLine1 = (TextView)view.findViewById(R.id.textViewLine1);
        TextView textViewLine2 = (TextView)view.findViewById(R.id.textViewLine2);
        
        // The black theme gets a white row with black text; every other theme gets dark gray with
        // white text.
        if(m_iThemeID == R.style.CLTheme_Black)
        {
        	view.setBackgroundColor(Color.WHITE);
        	textViewLine1.setTextColor(Color.BLACK);
        	textViewLine2.setTextColor(Color.BLACK);
        }
        else
        {
        	view.setBackgroundColor(Color.DKGRAY);
        	textViewLine1.setTextColor(Color.WHITE);
        	textViewLine2.setTextColor(Color.WHITE);
        }
        
        String sLine1 = "";
        String sLine2 = "";
        // The logo goes on the first row only, whichever source that row came from.
        if(position == 0)
        {
        	imageViewLogo.setVisibility(View.VISIBLE);
        	if(m_iThemeID == R.style.CLTheme_Black) imageViewLogo.setImageResource(R.drawable.powered_by_google_on_white);
        	else imageViewLogo.setImageResource(R.drawable.powered_by_google_on_non_white);
        }
        else
        {
        	imageViewLogo.setVisibility(View.GONE);
        }

        if(data.Results.DetailName != null && data.Results.DetailName.length() > 0) sLine1 += data.Results.DetailName;
        
        if(data.Results.DetailStreet != null && data.Results.DetailStreet.length() > 0)
        {
        	// If the name already contains the street, the name is dropped and only the street is
        	// shown. Example: name "12 Main St" with street "12 Main St" gives "12 Main St", not
        	// "12 Main St, 12 Main St".
        	if(sLine1.indexOf(data.Results.DetailStreet) >= 0) sLine1 = "";
        	if(sLine1.endsWith(", ") == false && sLine1.length() > 0) sLine1 += ", ";
        	sLine1 += data.Results.DetailStreet;
        }
        
        if(data.Results.DetailCity != null && data.Results.DetailCity.length() > 0) sLine2 += data.Results.DetailCity;        
        if(data.Results.DetailState != null && data.Results.DetailState.length() > 0) 
        {
        	if(sLine2.endsWith(", ") == false && sLine2.length() > 0) sLine2 += ", ";
        	sLine2 += data.Results.DetailState;
        }
        if(data.Results.DetailPostalCode != null && data.Results.DetailPostalCode.length() > 0) 
        {
        	if(sLine2.endsWith(", ") == false && sLine2.length() > 0) sLine2 += ", ";
        	sLine2 += data.Results.DetailPostalCode;
        }
        if(data.Results.DetailCountry != null && data.Results.DetailCountry.length() > 0) 
        {
        	if(sLine2.endsWith(", ") == false && sLine2.length() > 0) sLine2 += ", ";
        	sLine2 += data.Results.DetailCountry;
        }

        if(sLine1 == null || sLine1.length() == 0)
        {
        	sLine1 = sLine2;
        	sLine2 = "";
        }
        
        textViewLine1.setText(sLine1);
        textViewLine2.setText(sLine2);
        
        return view;
    }
    
    public void clear()
    {
    	m_array.clear();
    	m_bWasCleared = true;
    }
    
    public void add(AddressAutocompleteInfo autocompleteInfo)
    {
    	m_array.add(autocompleteInfo);
    }
    
    public Filter getFilter()
    {
        return m_filter;
    }
}

/**
 * Watches a location field and looks up address suggestions once at least
 * 3 characters have been typed.
 */
public class AutocompleteAddressTextWatcher implements TextWatcher
{
    /**
     * How long to wait between filter events.
     */
    protected static final long WAIT_BETWEEN_REBUILD = 1000;
    
    protected AutoCompleteTextView Source;
    public AutocompleteAddressArrayAdapter Adapter;
    public int StartField;
    
    public boolean IncludeDJO = true;
    public boolean IncludeNative = true;
    public boolean IncludePlaces = true;
    
    protected long m_lNextAutocomplete = 0;
    protected String m_sSearch = null;
    
    /**
     * Used to throttle the lookups while the user is typing. The runnable is
     * posted on m_handler and waits until the next lookup is allowed.
     */
    protected Runnable m_runnableWaitForTyping = null;
    
    /**
     * This form queries all three sources.
     */
    public AutocompleteAddressTextWatcher(AutocompleteAddressArrayAdapter adapter, int startField, AutoCompleteTextView source)
    {
        Adapter = adapter;
        StartField = startField;
        Source = source;
        
        createRunnableWaitForTyping();
    }
    
    public AutocompleteAddressTextWatcher(AutocompleteAddressArrayAdapter adapter, int startField, AutoCompleteTextView source,
    		boolean bIncludeDJO, boolean bIncludeNative)
    {    	
    	IncludeDJO = bIncludeDJO;
    	IncludeNative = bIncludeNative;
    	
    	Adapter = adapter;
        StartField = startField;
        Source = source;
        
        createRunnableWaitForTyping();
    }
    
    public void beforeTextChanged(CharSequence s, int start, int count, int after) 
    {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        String sAdapter = s.toString();
        if(sAdapter != null && sAdapter.length() >= 3) // Wait until 3 characters are in before doing anything
        {
            if(Source != null && Source.hasFocus() == true)
            {
                // The only time we add the view to the Handler is if it has
                // focus. Otherwise we assume its some dialog window or something
                // that isn't interferring and we anways don't want to mess with
                // the focused view
            	m_sSearch = sAdapter;
                
                // clear() sets m_bWasCleared, so the first text change after the adapter was
                // refilled starts no lookup. The flag is reset at the end of every call, including
                // short or unfocused input, so it swallows exactly one change.
                if(Adapter.m_bWasCleared == true)
                {
                	// We were cleared so don't process this
                	m_handler.removeCallbacks(m_runnableWaitForTyping);
                }
                else
                {
                    // Start the timer
                	m_handler.removeCallbacks(m_runnableWaitForTyping);
                	// Removing first keeps at most one lookup pending.
                	m_handler.post(m_runnableWaitForTyping);
                }
            }
        }
        Adapter.m_bWasCleared = false;
    }

    public void afterTextChanged(Editable s) {}
    
    protected void createRunnableWaitForTyping()
    {
        m_runnableWaitForTyping = new Runnable() 
        {
            public void run() 
            {                    
            	// Verify we are past the wait time
                if(System.currentTimeMillis() < m_lNextAutocomplete)
                {
                	m_handler.removeCallbacks(m_runnableWaitForTyping);
                	m_handler.postDelayed(m_runnableWaitForTyping, m_lNextAutocomplete - System.currentTimeMillis());
                }
                else 
                {
                	getAutocomplete();
                }
            }
        };
    }
    
    protected void getAutocomplete()
    {
    	// Set before the thread starts so that changes made during the lookup are throttled too.
    	// The thread reads m_sSearch when it runs, so it searches the latest text, not the text
    	// that scheduled it.
    	m_lNextAutocomplete = System.currentTimeMillis() + WAIT_BETWEEN_REBUILD;
    	
    	Thread threadAutocomplete = new Thread()
        {
            public void run()
            {
            	ArrayList<PlacesAutocomplete.PlacesEntry> resultsDJO = null;
            	ArrayList<PlacesAutocomplete.PlacesEntry> resultsNative = null;
            	
            	if(IncludeDJO) resultsDJO = PlacesAutocomplete.getAutocompleteFromDJO(getContext(), m_sSearch);
            	if(IncludeNative) resultsNative = PlacesAutocomplete.getAutocompleteFromNative(getContext(), m_sSearch);
            	ArrayList<PlacesAutocomplete.PlacesEntry> resultsPlaces = null;
            	if(IncludePlaces) resultsPlaces = PlacesAutocomplete.getAutocomplete(getContext(), m_sSearch);
            	
            	final ArrayList<PlacesAutocomplete.PlacesEntry> arrayResultsDJO = resultsDJO;
            	final ArrayList<PlacesAutocomplete.PlacesEntry> arrayResultsNative = resultsNative;
            	final ArrayList<PlacesAutocomplete.PlacesEntry> arrayResults = resultsPlaces;

            	// When every source returns null nothing is posted, and the adapter keeps its
            	// previous suggestions.
            	if(arrayResults != null || arrayResultsNative != null || arrayResultsDJO != null)
                {
                    m_handler.post(new Runnable()
                    {
                        public void run()
                        {       	
                        	// The list is replaced through m_handler in the order DJO, native,
                        	// Places. The adapter's own filter only republishes m_array, so the
                        	// suggestions change only here.
                        	Adapter.clear();
                        	if(IncludeDJO && arrayResultsDJO != null)
                        	{
                                int iEntries = arrayResultsDJO.size();
                                for(int i = 0; i < iEntries; i++)
                                {
                                    // Copy the entry to the list
                                	Adapter.add(new AddressAutocompleteInfo(m_sSearch, arrayResultsDJO.get(i), true));
                                }
                        	}
                        	if(IncludeNative && arrayResultsNative != null)
                        	{
                                int iEntries = arrayResultsNative.size();
                                for(int i = 0; i < iEntries; i++)
                                {
                                    // Copy the entry to the list
                                	Adapter.add(new AddressAutocompleteInfo(m_sSearch, arrayResultsNative.get(i), true));
                                }
                        	}
                        	if(IncludePlaces && arrayResults != null)
                        	{
                                int iEntries = arrayResults.size();
                                for(int i = 0; i < iEntries; i++)
                                {
                                	// Only Places entries get their details filled from their
                                	// terms, starting at StartField. DJO and native entries are
                                	// added as they are and flagged FromDJO.
                                	arrayResults.get(i).fillDetailsFromTerms(StartField);
                                	
                                    // Copy the entry to the list
                                	Adapter.add(new AddressAutocompleteInfo(m_sSearch, arrayResults.get(i)));
                                }
                        	}

                            // Refresh the adapter
                        	Adapter.notifyDataSetChanged();
                        }
                    });
                }
            }            
        };
        threadAutocomplete.start();
    }
}

public class AddressAutocompleteInfo
{
	public AddressAutocompleteInfo(){}
	public AddressAutocompleteInfo(String sText, PlacesAutocomplete.PlacesEntry results)
	{
		Query = sText;       
        Results = results;
	}
	public AddressAutocompleteInfo(String sText, PlacesAutocomplete.PlacesEntry results, boolean bFromDJO)
	{
		Query = sText;       
        Results = results;
        FromDJO = bFromDJO;
	}
	
    public String Query = null;
	public PlacesAutocomplete.PlacesEntry Results = null;
    public boolean FromDJO = false;
	
	public String toString()
	{
		// AutoCompleteTextView writes toString() of the picked item into the field. That is the
		// first entry of Results if it has any, otherwise the formatted address, otherwise "".
		if(Results != null && Results.size() > 0) return Results.get(0);
		else if(Results.DetailFormattedAddress != null && Results.DetailFormattedAddress.length() > 0) return Results.DetailFormattedAddress;
		
		return "";
	}
}

public class AutocompleteArrayAdapter extends BaseAdapter implements Filterable
{
    protected Context m_cContext = null;

    protected long m_lFieldID = 0;
    
    public Filter m_filter = null;
    public ArrayList<AutocompleteInfo> m_array = new ArrayList<AutocompleteInfo>();

    public AutocompleteArrayAdapter(Context context, long lFieldID)
    {
        m_cContext = context;
        m_lFieldID = lFieldID;
        
        m_filter = new Filter()
        {
            protected FilterResults performFiltering(CharSequence constraint)
            {
            	ArrayList<AutocompleteInfo> arrayAutocomplete = null;
            	if(constraint != null) arrayAutocomplete = getAutocompleteData(constraint.toString());
                
                FilterResults filterResults = new FilterResults();
                
                filterResults.count = arrayAutocomplete.size();
                filterResults.values = arrayAutocomplete;
                
                return filterResults;
            }
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                // The list is replaced, not modified, so m_array is whatever the filter returned.
                // getCount() and getItem() treat null as empty.
                m_array = (ArrayList<AutocompleteInfo>)results.values;               
                notifyDataSetChanged();
            }
        };
    }
    public int getCount() 
    {
        if(m_array == null) return 0;
        return m_array.size(); 
    }
    public Object getItem(int position)
    {
        if(m_array == null || position >= m_array.size()) return null;
        return m_array.get(position);
    }
    public long getItemId(int position)
    {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        AutocompleteInfo autocompInfo = (AutocompleteInfo)getItem(position);
        String sDisplay = null;
        
        if(autocompInfo != null) sDisplay = autocompInfo.Display;

        View view = convertView;
        if(view == null)
        {
            // The delete listener is attached only when a row is inflated. The tag is reset on
            // every bind, so a recycled row deletes the entry it currently shows.
            view = View.inflate(getContext(), R.layout.autocomplete, null);

            // Set up the click listeners
            ImageView imageView = (ImageView)view.findViewById(R.id.imageViewDelete);
            imageView.setOnClickListener(m_cOnClickDelete);
        }

        TextView textView = (TextView)view.findViewById(R.id.textViewText);
        if(m_iThemeID == R.style.CLTheme_Black)
        {
        	view.setBackgroundResource(R.drawable.list_item_selector_whitebg);
        	textView.setTextColor(Color.BLACK);
        }
        else
        {
        	view.setBackgroundResource(R.drawable.list_item_selector_dkgraybg);
        	textView.setTextColor(Color.WHITE);
        }
        textView.setText(sDisplay);
        
        ImageView imageViewDelete = (ImageView)view.findViewById(R.id.imageViewDelete);
        imageViewDelete.setTag(autocompInfo);

        return view;
    }
    
    public Filter getFilter()
    {
        return m_filter;
    }

    
    protected View.OnClickListener m_cOnClickDelete = new View.OnClickListener()
    {
        public void onClick(final View v)
        {
            final AutocompleteInfo autocompInfo = (AutocompleteInfo)v.getTag();
            onDeleteAutocomplete(autocompInfo);
        }
    };


    protected ArrayList<AutocompleteInfo> getAutocompleteData(String sFilter)
    {
        Cursor cursor = null;
        ArrayList<AutocompleteInfo> array = new ArrayList<AutocompleteInfo>();
        if(App.DB == null) return array;
        
        try
        {
            cursor = App.DB.getAutocompleteForFieldID(m_lFieldID, sFilter);
            if(cursor != null)
            {
                // Column 0 is the entry ID and column 2 its text, and entries with empty text are
                // skipped. Any exception yields an empty list rather than partial results.
                for(boolean bValid = cursor.moveToFirst(); bValid; bValid = cursor.moveToNext())
                {
                    long lID = cursor.getLong(0);
                    String sName = cursor.getString(2);
                    if(sName != null && sName.length() > 0)
                    {
                        AutocompleteInfo autocompInfo = new AutocompleteInfo(lID, sName);
                        array.add(autocompInfo);
                    }
                }
                cursor.close();
            }
            Log.d(TAG, "getAutocompleteData(" + sFilter + ") returning " + array.size() + " results");
        }
        catch (Exception e) 
        { 
            Log.e(TAG, "getAutocompleteData(" + sFilter + ")");
            array.clear();
        }
 
        return array;
    }
    
    public class AutocompleteInfo
    {
        public long ID = 0;
        public String Display = null;
        
        public AutocompleteInfo(){}
        public AutocompleteInfo(long lID, String sDisplay)
        {
            ID = lID;
            Display = sDisplay;
        }
        public String toString()
        {
            return Display;
        }
    }

    protected void onDeleteAutocomplete(AutocompleteInfo autocompInfo)
    {
        if(App.DB == null) return;
        
        App.DB.deleteAutocomplete(autocompInfo.ID);
        int iIndex = m_array.indexOf(autocompInfo);
        if(iIndex >= 0) m_array.remove(iIndex);
        notifyDataSetChanged();
        // Deleting the last suggestion offers to turn autocomplete off. The prompt is posted so
        // that it shows after this click has been handled.
        if(m_array.size() == 0)
        {
            m_handler.post(new Runnable()
            {
                public void run()
                {
                    onAllAutocompletesDeleted();
                }
            });
            
        }
    }
}

protected void onAllAutocompletesDeleted()
{
    AlertDialog.Builder dlg = new AlertDialog.Builder(getDialogContext());
    dlg.setTitle(R.string.app_name);
    dlg.setMessage(R.string.turn_off_autocomplete_prompt);

    DialogInterface.OnClickListener dlgClick = new DialogInterface.OnClickListener() 
    {
        public void onClick(DialogInterface dlg, int iID) 
        {
            // Answering Yes only sets the "autoComplete" preference to 0.
            App.setPrefLong(getContext(), "autoComplete", 0);
        }
    };
    dlg.setPositiveButton(R.string.Yes, dlgClick);
    dlg.setNegativeButton(R.string.No, null);
    dlg.show();
}

protected void onSaveAndSend()
{
	finish();
}

public boolean saveRecord()
{
    Log.d(TAG, "saveRecord()");
	// A copy is saved as a new record, so the ID of the record it came from is discarded.
	if(m_bCopyRecord) m_lRecordID = -1;
	
	saveAutocompleteValues();
	
	return true;
}

public void setupAutocomplete(AutoCompleteTextView autocomplete, long lFieldID)
{
    // Add outselves to our list of autocomplete fields so it can be saved when we are done
    AutoCompleteFieldInfo field = new AutoCompleteFieldInfo(autocomplete, lFieldID);
    
    AutocompleteArrayAdapter adapterAutocomplete = new AutocompleteArrayAdapter(getContext(), lFieldID);
    autocomplete.setAdapter(adapterAutocomplete);
    // Suggestions start after one character. The location field waits for three, matching its text
    // watcher.
    autocomplete.setThreshold(1);
    autocomplete.addTextChangedListener(new TextWatcher()
    {
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
            // beforeTextChanged sees the text as it was before the edit. Changed is therefore set
            // only when a field that already held text is edited. Typing the first letter into an
            // empty field does not set it, but the second letter does. Filling an empty field by
            // loading a record does not set it either.
            if(s.length() > 0) field.Changed = true;
        }
        public void onTextChanged(CharSequence s, int start, int before, int count){}
        public void afterTextChanged(Editable s){}
    });
    
    m_arrayAutocompleteFields.add(field);
}

/**
 * Save all the autocomplete entries that the user entered.
 */
public void saveAutocompleteValues()
{
    if(App.DB == null) return;
    if(m_arrayAutocompleteFields == null) return;

    try
    {
        Log.d(TAG, "saveAutocompleteValues()");
        boolean bChanged = false;
        
        int iCount = 0;        
        // All entries go into one transaction. It is committed only if at least one entry was
        // added, otherwise cancelled. Fields not marked Changed, or left empty, add nothing.
        App.DB.beginTransaction();
        
        for(AutoCompleteFieldInfo field : m_arrayAutocompleteFields)
        {
            if(field != null && field.Changed && field.View != null)
            {
                String sName = field.View.getText().toString();
                if(sName != null && sName.length() > 0)
                {
                    bChanged = true;
                    App.DB.addAutocomplete(field.FieldID, sName);
                    iCount++;
                }
            }
        }
        if(bChanged == true) App.DB.endTransaction();
        else App.DB.cancelTransaction();
        
        Log.d(TAG, "saveAutocompleteValues() added " + iCount + " entries");
    }
    catch (Exception e) { Log.e(TAG, "saveAutocompleteValues()", e); }
}

public void setupLocationAutocomplete(AutoCompleteTextView locationAutocomplete)
{
    AutocompleteAddressArrayAdapter adapter = new AutocompleteAddressArrayAdapter(getContext());
    locationAutocomplete.setAdapter(adapter);
    locationAutocomplete.setThreshold(3);
    // Only Places lookups are used here, because DJO and native are turned off. STARTFIELD_LOCATION is the
    // StartField handed to fillDetailsFromTerms().
    locationAutocomplete.addTextChangedListener(new AutocompleteAddressTextWatcher(adapter, PlacesAutocomplete.PlacesEntry.STARTFIELD_LOCATION, locationAutocomplete, false, false));       

    locationAutocomplete.setOnItemClickListener(new AutocompleteLocationItemClickListener(adapter));
}

protected void onLocationAutocomplete(AddressAutocompleteInfo autocomplete)
{		
    // The coordinates change only when the details lookup succeeds; otherwise the previous values
    // stay.
    if(autocomplete != null && autocomplete.Results != null && autocomplete.Results.getDetails(getContext()) == true)
    {
        m_dLocationLongitude = autocomplete.Results.DetailLongitude;
        m_dLocationLatitude  = autocomplete.Results.DetailLatitude;
    }
}

public class AutocompleteLocationItemClickListener implements AdapterView.OnItemClickListener
{
	AutocompleteAddressArrayAdapter Adapter;
	
	public AutocompleteLocationItemClickListener(AutocompleteAddressArrayAdapter adapter) 
	{
		Adapter = adapter; 
	}
	
	public void onItemClick(AdapterView<?> listView, View view, int position, long id)
	{
		AddressAutocompleteInfo autocomplete = Adapter.getItem(position);
		onLocationAutocomplete(autocomplete);
	}
}

    // ================ TEMPLATE FUNCTIONS ================
    protected void onUseTemplate()
    {
    	AlertDialog.Builder dlg = new AlertDialog.Builder(getDialogContext());
        dlg.setTitle(R.string.app_name);
        dlg.setMessage(R.string.apply_template_verification);

        DialogInterface.OnClickListener dlgClick = new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dlg, int iID) 
            {
            	// From the menu the dialog is not cancelable, so no "no template" entry is added.
            	showTemplateDialog(false);
            }
        };
        dlg.setPositiveButton(R.string.Yes, dlgClick);
        dlg.setNegativeButton(R.string.No, null);
        dlg.show();
    }
    
    /**
     * Shows the given error message with an OK button.
     */
    protected void showErrorDialog(int iMessageID)
    {
        AlertDialog.Builder dlgError = new AlertDialog.Builder(getContext());
        dlgError.setMessage(iMessageID);    
        dlgError.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) 
            {
            }
        });    
        dlgError.show();
    }

    /**
     * Called if a template is selected to apply to an existing
     * blank record.
     */
    protected void onUseTemplate(long templateID)
    {
        if(App.DB == null) return;
        if(templateID == 0) return;
        
    	ContentValues cvTemplate = null;
		Cursor curTemplate = App.DB.getTemplate(templateID);
		if(curTemplate != null)
		{
			if(curTemplate.moveToFirst() == true)
			{
				// Column 3 holds the template values as JSON.
				cvTemplate = ClSqlDatabase.JSONtoContentValues(curTemplate.getString(3));
				cvTemplate = onTemplateValuesLoaded(cvTemplate);
			}
			curTemplate.close();
		}
		
        // Rollup the new values into the existing values
        ContentValues cvExisting = recordToContentValues();
        // The base recordToContentValues() returns null, so templates apply only where a subclass
        // overrides it. Template ID 0 and a missing template also change nothing.
        if(cvTemplate == null || cvExisting == null) return;
        
        // putAll overwrites, so every field in the template replaces the value on screen. Fields
        // the template lacks keep their current values.
        cvExisting.putAll(cvTemplate);

        // Now update the UI with the existing values
        Cursor cursor = ClSqlDatabase.contentValuesToCursor(ClSqlDatabase.getFields(getRecordType()), cvExisting);
		if(cursor != null)
		{
			// Set while cursorToUI() runs so subclasses can ignore change events caused by the
			// template load.
			m_bLoadingFromTemplate = true;

			if(cursor.moveToFirst() == true) cursorToUI(cursor); 
			
			cursor.close();
			
			m_bLoadingFromTemplate = false;
		}
    }
    
  protected void showTemplateDialog(boolean bCancelable)
  {
      if(App.DB == null) return;
      if(getRecordType() == 0) return;
      String[] sArgReplace = {Integer.toString(getRecordType())};
      ArrayList<GenericOptionList.GenericOption> arrayOptions = new ArrayList<GenericOptionList.GenericOption>();
      GenericOptionList.GenericOption optionTemp;
      TemplateListActivity.TemplateInfo templateInfo = new TemplateListActivity.TemplateInfo();
      String sColorCategoryName = null;
      
      Hashtable<String, ClSqlDatabase.CategoryInfo> hashCategoryInfo = App.DB.getCategoryListMap(getRecordType(), true, true);
      
      Cursor curTemplate = App.DB.getTemplates(CL_Tables.Template.FIELDS_ALL, "recordType=?", sArgReplace, "name");
      if(curTemplate != null)
      {
          for(boolean bValid = curTemplate.moveToFirst(); bValid; bValid = curTemplate.moveToNext())
          {
        	  // Columns are 0 ID, 1 name, 2 record type and 3 JSON values; rows come sorted by
        	  // name.
        	  optionTemp = new GenericOptionList.GenericOption(curTemplate.getLong(0), curTemplate.getString(1), 0);
        	  templateInfo.RecordType = curTemplate.getInt(2);
        	  templateInfo.parseJSON(curTemplate.getString(3));
        	  optionTemp.setSelection(templateInfo.getDisplayLine2());
        	  optionTemp.m_iMaxLines = 1;
        	  // Only these record types take their colors from the template's multiCategory list.
        	  switch(templateInfo.RecordType)
        	  {
        	  	case 1:
        	  	case 2:
        	  	case 3:
        	  	case 4:
        	  	case 6:
        	  	case 7:
        	  		sColorCategoryName = templateInfo.getString("multiCategory", null);
        	  		break;
        	  }
  			  String[] sCategories = CL_Tables.listToArray(sColorCategoryName, ";");
  			  if(sCategories != null && sCategories.length > 0)
  			  {
  	  			  for(String sName : sCategories)
  	  			  {
  					  if(sName != null && sName.length() > 0)
  					  {
  		  				  // Names are looked up upper-case. Categories missing from the map add no
  		  				  // color.
  		  				  if(hashCategoryInfo.containsKey(sName.toUpperCase()))
  		  				  {
  		  		        	  optionTemp.addColor(hashCategoryInfo.get(sName.toUpperCase()).m_iColor);
  		  				  }
  					  }
  	  			  }
  			  }
  			  else
  			  {
  				  // A template without categories uses the color of the "" entry.
  				  optionTemp.addColor(hashCategoryInfo.get("").m_iColor);
  			  }
        	  arrayOptions.add(optionTemp);
          }
          curTemplate.close();
      }

      if(arrayOptions.size() > 0)
      {
          if(bCancelable == true)
          {
              // The "no template" entry has ID 0, which onUseTemplate(long) ignores. It is offered
              // only when the dialog is cancelable.
              optionTemp = new GenericOptionList.GenericOption(0, getString(R.string.no_template), 0);
              optionTemp.addColor(hashCategoryInfo.get("").m_iColor);
              arrayOptions.add(0, optionTemp);
          }

          showGenericSelection(arrayOptions.toArray(new GenericOptionList.GenericOption[arrayOptions.size()]), -1, false, new BaseActivity.SelectionDlgCallback()
          {
              public void onResult(ArrayList<Object> selection, boolean[] bChecked, int iSelectionCount)
              {
                  if(selection != null && selection.size() > 0)
                  {
                      onUseTemplate(((GenericOptionList.GenericOption)selection.get(0)).m_lID);
                  }
              }

              public void onCancel()
              {
              }
          }, getString(R.string.select_template));
      }
      // Set even when no templates exist, so the launch prompt is not retried.
      m_bShowedTemplateDialog = true;
    }

    protected void showTemplateViews(boolean bShow)
    {
    	
    }
    
    protected boolean useTemplatePromptOnLaunch()
    {
        // Prompts only for new, non-template records, unless the "templatePrompt" preference is 0.
        // It prompts at most once, since m_bShowedTemplateDialog survives rotation through the
        // instance state.
        boolean bResult = (m_bIsTemplate == false && m_lRecordID <= 0);
        
        if(App.DB != null && App.DB.getPrefLong("templatePrompt", 1) == 0) bResult = false;
        
        if(m_bShowedTemplateDialog == false) return bResult;
        
        return false;
    }

    /**
     * Translate all values from uiToContentValues into a Template JSon like values
     */
    protected ContentValues recordToContentValues()
    {
        return null;
    }

    /**
     * Lets subclasses adjust the values loaded from a template.
     */
    protected ContentValues onTemplateValuesLoaded(ContentValues cvLoaded)
    {
    	return cvLoaded;
    }
}
