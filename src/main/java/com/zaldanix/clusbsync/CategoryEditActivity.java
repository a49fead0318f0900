/*
 * Edits one category record, or creates one, through App.DB: its name, color, which record types
 * it applies to, a private flag, optional contact and calendar account bindings, a contact
 * ringtone and calendar and task alarm sounds. onCreate reads the category id from the intent URI
 * and a record type extra, builds the account lists and then the views. onResume calls loadRecord,
 * which either fills fields from the stored row or seeds defaults for a new category, unless state
 * was just saved or restored. saveRecord writes the fields back and pushes ringtone, color, name
 * and account changes out to related records. onSave first checks whether the typed name belongs
 * to another existing category, and if so offers a merge instead of a plain save. Member fields
 * carry the loaded values plus "original" copies that saving compares against.
 */
package com.zaldanix.clusbsync;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Implements TitleBarHelper.TitleBar so this activity can be passed as the title bar callback in
 * initializeView.
 */
public class CategoryEditActivity extends BaseEditActivity implements TitleBarHelper.TitleBar
{
	private static final String TAG = "CategoryEditActivity";
    /**
     * Dialog id passed to showDialog by the color button and matched in onCreateDialog.
     */
    private static final int    DIALOG_COLORPICKER = 1;
    /**
     * Zero means a new category. Otherwise it holds the id parsed from the last path segment of
     * the intent URI.
     */
    private long                m_lCategoryID          = 0;
    private EditText            m_cEditText            = null;
    private Button              m_cButtonColor         = null;
    /**
     * Current color and its palette index. updateColor always sets the two together, and both are
     * written on save.
     */
    private int                 m_iColor               = 0;
    private int                 m_iColorIndex          = 0;
    /**
     * Color as loaded from the database. saveRecord compares it with m_iColor to decide whether
     * display colors of existing events must be refreshed.
     */
    private int                 m_iColorOriginal       = 0;
    /**
     * Special categories are marked by a nonzero code. 90 and 100 get extra handling throughout.
     * Any code above 0 locks the name field in updateUI.
     */
    private int                 m_iSpecialCode         = 0;
    /**
     * Name as loaded. A case-insensitive difference from the saved name triggers
     * updateCategoryNames so records using the old name follow the rename.
     */
    private String              m_sOriginalName        = null;
    private SettingsCheckBox    m_cCheckBoxSyncToAndroidContacts = null;
    private SettingsCheckBox    m_cCheckBoxSyncToAndroidCalendar = null;
    
    private SettingsCheckBox    m_cCheckBoxContactCategory   = null;
    private SettingsCheckBox    m_cCheckBoxCalendarCategory  = null;
    private SettingsCheckBox    m_cCheckBoxTaskCategory      = null;
    private SettingsCheckBox    m_cCheckBoxMemoCategory      = null;
    private SettingsCheckBox    m_cCheckBoxExpenseCategory   = null;
    private SettingsCheckBox    m_cCheckBoxPrivate           = null;
    
    private SettingsSpinner      m_cSpinnerContactAccounts     = null;
    private SettingsSpinner      m_cSpinnerCalendarAccounts    = null;
    private SettingsClickable    m_clickableRingtone           = null;
    private SettingsClickable    m_clickableMarkPrivate        = null;
    
    /**
     * Sync checkbox states captured in updateUI. saveRecord acts only when a box moves away from
     * these values, or is checked.
     */
    private boolean              m_bOriginalSyncToAndroidContacts = false;
    private boolean              m_bOriginalSyncToAndroidCalendar = false;
    /**
     * Account binding read from the category row. For special code 90 these values are copied into
     * every category when syncing is turned on.
     */
    private String               m_sAccountName                   = null;
    private String               m_sAccountType                   = null;
    private long                 m_lCalendarId                    = 0;
    /**
     * Mirrors the syncCategoriesToAccounts preference (1 means true). It decides whether the sync
     * checkboxes are shown and whether saveRecord propagates account changes.
     */
    private boolean              m_bSyncCategoriesToAccounts      = false;
    
    /**
     * Device account lists with a "do not synchronize" entry inserted at index 0. The spinner
     * option values are indexes into these lists.
     */
    protected ArrayList<AndroidAccount> m_cContactAccounts   = null;
    protected ArrayList<AndroidAccount> m_cCalendarAccounts  = null;
    
    /**
     * Request code that routes the system ringtone picker result to onRingtoneReceived.
     */
    private static final int ACTIVITY_GETRINGTONE       = 135000;
    /**
     * The default ringtone URI stands for "no custom ringtone". saveRecord compares against it to
     * decide whether a ringtone row is added, updated or deleted.
     */
    protected Uri      m_uriRingtone          = android.provider.Settings.System.DEFAULT_RINGTONE_URI;
    protected Uri      m_uriRingtoneOriginal  = android.provider.Settings.System.DEFAULT_RINGTONE_URI;
    /**
     * Id of the row in the ringtone table linked to this category. Zero means no row exists yet.
     */
    protected long     m_lRingtoneID          = 0;
    
    protected SettingsClickable m_clickableCalendarAlarm = null;
    protected SettingsClickable m_clickableTaskAlarm     = null;

    /**
     * Null means no custom alarm sound for calendar events or tasks respectively. The titles are
     * what the clickables display.
     */
    protected Uri    m_uriCalendarAlarm = null;
    protected Uri    m_uriTaskAlarm     = null;
    protected String m_sCalendarAlarmTitle = null;
    protected String m_sTaskAlarmTitle     = null;
    
    /**
     * Record type requested by the caller: 0 all, 1 contact, 2 calendar, 3 task, 4 memo, 6
     * expense. It presets the type checkboxes of a new category and picks the label text.
     */
    protected int   m_iRecordType = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        // The base class must run before the result code is overridden, so that the value set
        // below is the one onResume sees.
        super.onCreate(savedInstanceState);
        
        // Restored state is applied in onRestoreInstanceState, so skip reloading in onResume
        if (savedInstanceState != null)
        	m_iResultCode = RESULT_SAVED_INSTANCE;
        
        // This edit screen is shown without the side menu.
        m_bUseSideMenu = false;
        
        Intent intent = getIntent();
        Uri uri = null;
        if (intent != null)
        {
            uri =  intent.getData();

            // Defaults to 0 (all record types) when the caller passes no extra.
            m_iRecordType = intent.getIntExtra("extraRecordType", 0);
        }
        
        // Long.parseLong throws if the last path segment is not numeric. With no URI the id stays
        // 0 and the screen creates a category.
        if (uri != null)
            m_lCategoryID = Long.parseLong(uri.getLastPathSegment());
        
        // Must run before initializeView, because that method fills the account spinners from
        // these lists.
        getAccounts();
        
        // Android requires window features to be requested before setContentView, which
        // initializeView calls. This line therefore has to stay ahead of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        initializeView();    	
    }
    
    @Override
    protected void initializeView()
    {
    	super.initializeView();
    	
    	// The new interface uses a separate layout. Both layouts must provide every view id looked
    	// up below, except TextViewColor, which updateUI null-checks.
    	if (App.useNewInterface(getContext()))
    		setContentView(R.layout.category_edit_newinterface);
    	else
    		setContentView(R.layout.category_edit);

        // Records the title container and root layout ids in inherited fields.
        m_iContextViewID = R.id.LinearLayoutTitle;
        m_iViewParentID = R.id.LinearLayout01;
        
        TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, TitleBarHelper.APPLICATION_CATEGORIES_EDIT);
        
        m_cEditText  = (EditText)findViewById(R.id.EditTextCategory);
        m_cButtonColor = (Button)findViewById(R.id.ButtonColor);
        
        m_cCheckBoxSyncToAndroidContacts = (SettingsCheckBox)findViewById(R.id.CheckBoxSyncToAndroidContacts);
        m_cCheckBoxSyncToAndroidCalendar = (SettingsCheckBox)findViewById(R.id.CheckBoxSyncToAndroidCalendar);

        m_cCheckBoxContactCategory   = (SettingsCheckBox)findViewById(R.id.CheckBoxContactCategory);
        m_cCheckBoxCalendarCategory  = (SettingsCheckBox)findViewById(R.id.CheckBoxCalendarCategory);
        m_cCheckBoxTaskCategory      = (SettingsCheckBox)findViewById(R.id.CheckBoxTaskCategory);
        m_cCheckBoxMemoCategory      = (SettingsCheckBox)findViewById(R.id.CheckBoxNotePadCategory);
        m_cCheckBoxExpenseCategory   = (SettingsCheckBox)findViewById(R.id.CheckBoxExpenseCategory);
        
        m_cSpinnerContactAccounts    = (SettingsSpinner)findViewById(R.id.SpinnerContactAccount);
        m_cSpinnerCalendarAccounts   = (SettingsSpinner)findViewById(R.id.SpinnerCalendarAccount);
        
        m_clickableRingtone          = (SettingsClickable)findViewById(R.id.ClickableRingtone);
        
        m_cCheckBoxPrivate           = (SettingsCheckBox)findViewById(R.id.CheckBoxPrivate);
        m_clickableMarkPrivate       = (SettingsClickable)findViewById(R.id.ClickableMarkPrivate);
        
        m_clickableCalendarAlarm     = (SettingsClickable)findViewById(R.id.ClickableCalendarAlarm);
        m_clickableTaskAlarm         = (SettingsClickable)findViewById(R.id.ClickableTaskAlarm);
        
        // On devices without ringtone support, both the ringtone row and its separator bar are
        // hidden. The listener below is then never attached.
        if (!App.isRingtoneSupported())
        {
            m_clickableRingtone.setVisibility(View.GONE);
            findViewById(R.id.SettingsBarRingtone).setVisibility(View.GONE);
        }
        
        m_cButtonColor.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View view) 
			{
				showDialog(DIALOG_COLORPICKER);
			}
        });
        
        // Sync checkboxes always use the small text style. The record type checkboxes use it only
        // in the old interface.
        m_cCheckBoxSyncToAndroidContacts.setTextStyle(R.style.SettingsCheckTextSmall);
        m_cCheckBoxSyncToAndroidCalendar.setTextStyle(R.style.SettingsCheckTextSmall);

        if (!App.useNewInterface(getContext()))
        {
            m_cCheckBoxContactCategory.setTextStyle(R.style.SettingsCheckTextSmall);
            m_cCheckBoxCalendarCategory.setTextStyle(R.style.SettingsCheckTextSmall);
            m_cCheckBoxTaskCategory.setTextStyle(R.style.SettingsCheckTextSmall);
            m_cCheckBoxMemoCategory.setTextStyle(R.style.SettingsCheckTextSmall);
            m_cCheckBoxExpenseCategory.setTextStyle(R.style.SettingsCheckTextSmall);
        }
        
        // Each option's value is its list index i. saveRecord reads it back with
        // getSelectedItemLong to index m_cContactAccounts.
        if (m_cContactAccounts != null)
        {
            int iAccounts = m_cContactAccounts.size();
            
            for (int i=0; i<iAccounts; i++)
                m_cSpinnerContactAccounts.addOption(m_cContactAccounts.get(i).m_sDisplayName, i);
        }
        
        if (m_cCalendarAccounts != null)
        {
            int iAccounts = m_cCalendarAccounts.size();
            
            for (int i=0; i<iAccounts; i++)
                m_cSpinnerCalendarAccounts.addOption(m_cCalendarAccounts.get(i).m_sDisplayName, i);
        }
        
        // The spinners are disabled when the matching Android-to-PC sync preference is 0. The
        // defaults differ: contacts default to 1 (enabled), calendar to 0 (disabled).
        if (App.getPrefLong("syncAndroidContactsToPC", 1) == 0)
            m_cSpinnerContactAccounts.setEnabled(false);
        
        if (App.getPrefLong("syncAndroidCalendarToPC", 0) == 0)
            m_cSpinnerCalendarAccounts.setEnabled(false);
        
        if (App.isRingtoneSupported())
        {
            // Starts with the default ringtone text. loadRecord replaces it when the category has
            // a stored ringtone.
            m_clickableRingtone.setDescription(getString(R.string.ringtone_default)); 
            m_clickableRingtone.setOnClickListener(new View.OnClickListener() 
            {
                public void onClick(View view) 
                {
                    onSelectRingtone();
                }
            });
        }
        
        // Keeps the mark-private clickable's text in step with the checkbox, so it always names
        // the action a confirmation would apply.
        m_cCheckBoxPrivate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
        {
            @Override
            public void onCheckedChanged(CompoundButton checkbox, boolean isChecked) 
            {
                updateMarkPrivateClickable();
            }
        });
        m_clickableMarkPrivate.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View view) 
            {
                onMarkPrivate();
            }
        });
        
        // Record type 2 is calendar
        m_clickableCalendarAlarm.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View view) 
            {
                onAlarmSound(2);
            }
        });

        // Record type 3 is task
        m_clickableTaskAlarm.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View view) 
            {
                onAlarmSound(3);
            }
        });
        
        updateAllFonts((LinearLayout)findViewById(R.id.LinearLayout01));
        updateCardTheme((LinearLayout)findViewById(R.id.LinearLayout01), m_iThemeID);
        
        // Under the PlanPlus check the category label is reworded for contact (1) or task (3)
        // screens. Other record types keep the layout's text.
        if (App.isPlanPlus(getContext()))
        {
            if (m_iRecordType == 1)
                ((TextView)findViewById(R.id.TextViewCategory)).setText(R.string.category_contact);
            else if (m_iRecordType == 3)
                ((TextView)findViewById(R.id.TextViewCategory)).setText(R.string.category_task);
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) 
    {
    	// The base class gets the first chance at the id. The color picker is built only when it
    	// returns null.
    	Dialog dialog = super.onCreateDialog(id);
    	
        if (dialog == null)
        {
	        switch(id)
	        {
		        case DIALOG_COLORPICKER:
		        	dialog = new ColorPickerDialog(getContext());
		            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		            {
		                @Override
		                public void onDismiss(DialogInterface dialogInterface) 
		                {
		                    ColorPickerDialog colorPickerDialog = (ColorPickerDialog)dialogInterface;
		                    // Only a dialog that reports a chosen color changes the category.
		                    // Dismissing without a choice leaves the color and index untouched.
		                    if (colorPickerDialog.m_bColorSet)
		                        updateColor(colorPickerDialog.m_iColor, colorPickerDialog.m_iColorIndex);
		                }
		            });
		            break;
	        }
        }
        
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) 
    {
        super.onPrepareDialog(id, dialog);
    }
    
    /**
     * Stores color and palette index together and repaints the button, so the button always shows
     * the color that will be saved.
     */
    private void updateColor(int iColor, int iColorIndex)
    {
        m_iColor      = iColor;
        m_iColorIndex = iColorIndex;
        Utility.changeButtonColor(m_cButtonColor, iColor);
    }
        
    @Override
    protected void onResume() 
    {
        super.onResume();
        
        // The value RESULT_SAVED_INSTANCE is set by onCreate on recreation and by onSaveInstanceState, which Android
        // typically calls when another activity such as the ringtone picker covers this one.
        // Skipping loadRecord then keeps unsaved edits. It is reset to RESULT_OK so later resumes reload
        // from the database.
        if (m_iResultCode != RESULT_SAVED_INSTANCE)
        	loadRecord();

        m_iResultCode = RESULT_OK;
    }
    
    @Override
    protected void loadRecord()
    {
        // Re-read on every load, so a preference change takes effect the next time the screen
        // resumes.
        m_bSyncCategoriesToAccounts = App.getPrefLong("syncCategoriesToAccounts", 0) == 1;
        
        // The stored row is used only for an existing id with a database present. Otherwise,
        // including an id with no database, the screen is set up as a new category.
        if (m_lCategoryID > 0 && App.DB != null)
        {
	        Cursor cursor = App.DB.getCategory(m_lCategoryID);
	        if (cursor != null)
	        {
	            if (cursor.moveToFirst())
	            {
	                // Columns are read by position, so they depend on the column order of the
	                // cursor getCategory returns. The color string is converted to an Android
	                // color int, and the result also becomes the original color.
	                m_iColorOriginal = m_iColor  = CL_Tables.Categories.ColorToAndroid(cursor.getString(2));
	                m_cEditText.setText(m_sOriginalName = cursor.getString(1));
	                m_sAccountName = cursor.getString(3);
	                m_sAccountType = cursor.getString(4);
	                m_iSpecialCode = cursor.getInt(5);
	                m_lCalendarId  = cursor.getLong(9);
	                m_iColorIndex = cursor.getInt(6);
	                m_cCheckBoxContactCategory.setChecked(cursor.getInt(10) == 1);
	                m_cCheckBoxCalendarCategory.setChecked(cursor.getInt(11) == 1);
	                m_cCheckBoxTaskCategory.setChecked(cursor.getInt(12) == 1);
	                m_cCheckBoxMemoCategory.setChecked(cursor.getInt(13) == 1);
	                m_cCheckBoxExpenseCategory.setChecked(cursor.getInt(14) == 1);
	                m_cCheckBoxPrivate.setChecked(cursor.getInt(17) == 1);
	                
	                // Categories with special codes 90 and 100 hide the conduit section and both
	                // private controls.
	                if ((m_iSpecialCode == 90) || (m_iSpecialCode == 100))
	                {
	                    findViewById(R.id.LinearLayoutConduits).setVisibility(View.GONE);
	                    m_cCheckBoxPrivate.setVisibility(View.GONE);
	                    m_clickableMarkPrivate.setVisibility(View.GONE);
	                }
	                
	                // Falls back to the default contact account when the stored name and type
	                // match no device account. If neither is found, the spinner keeps its current
	                // selection. For example, an account removed from the device resolves to the
	                // default from accountContactDefault.
	                int iAccount = getContactAccountIndex(m_sAccountName, m_sAccountType);
	                if (iAccount < 0)
	                    iAccount = getDefaultContactIndex();
	                if (iAccount >= 0)
	                    m_cSpinnerContactAccounts.setSelection(iAccount);
	                
	                // Same fallback for the calendar, matched by the stored calendar id in column
	                // 9.
	                iAccount = getCalendarAccountIndex(m_lCalendarId);
	                if (iAccount < 0)
	                    iAccount = getDefaultCalendarIndex();
	                if (iAccount >= 0)
	                    m_cSpinnerCalendarAccounts.setSelection(iAccount);
	
	                if (App.isRingtoneSupported())
	                {
	                    // Only a linked row with a non-empty URI replaces the ringtone fields.
	                    // Otherwise they keep their current values and the default description
	                    // stays.
	                    m_lRingtoneID = cursor.getLong(15); 
	                    if (m_lRingtoneID > 0)
	                    {
	                        Cursor cursorRingtone = App.DB.getRingtone(m_lRingtoneID);
	                        
	                        if (cursorRingtone != null)
	                        {
	                            if (cursorRingtone.moveToFirst())
	                            {
	                                String sURI   = cursorRingtone.getString(1);
	                                String sTitle = cursorRingtone.getString(6);
	                                
	                                if ((sURI != null) && (sURI.length() > 0))
	                                {
	                                    m_uriRingtone         = Uri.parse(sURI);
	                                    m_uriRingtoneOriginal = m_uriRingtone;
	                                    m_clickableRingtone.setDescription(sTitle);
	                                }
	                            }
	                            // Closed once the columns have been read, whether or not a row was
	                            // found.
	                            cursorRingtone.close();
	                        }
	                    }
	                }
	                
                    // Update the calendar alarm
                    String sCalendarAlarmSound = cursor.getString(19);
                    // An empty or missing column means no alarm sound. A URI that isAlarmValid
                    // rejects is also dropped, so the description is derived from null.
                    if ((sCalendarAlarmSound != null) && (sCalendarAlarmSound.length() > 0))
                        m_uriCalendarAlarm = Uri.parse(sCalendarAlarmSound);
                    else
                        m_uriCalendarAlarm = null;
                    
                    if (!isAlarmValid(m_uriCalendarAlarm))
                        m_uriCalendarAlarm = null;
                    
                    m_sCalendarAlarmTitle = getAlarmTitle(m_uriCalendarAlarm);
                    m_clickableCalendarAlarm.setDescription(m_sCalendarAlarmTitle);
                
                    // Update the task alarm
                    String sTaskAlarmSound = cursor.getString(20);
                    // Task alarm sound, handled the same way as the calendar one, from column 20.
                    if ((sTaskAlarmSound != null) && (sTaskAlarmSound.length() > 0))
                        m_uriTaskAlarm = Uri.parse(sTaskAlarmSound);
                    else
                        m_uriTaskAlarm = null;
                
                    if (!isAlarmValid(m_uriTaskAlarm))
                        m_uriTaskAlarm = null;
                    
                    m_sTaskAlarmTitle = getAlarmTitle(m_uriTaskAlarm);
                    m_clickableTaskAlarm.setDescription(m_sTaskAlarmTitle);
	            }
	            
	            cursor.close();
	        }
        }
        else
        {
    		m_cEditText.setText("");
            // A new category gets a random palette index, and its color is looked up in the COLORS
            // table at that index.
            m_iColorIndex = CL_Tables.Categories.getRandomColorIndex();
    		m_iColor = CL_Tables.Categories.COLORS[m_iColorIndex];
    		
    		// 0 = all, 1 = contact, 2 = calendar, 3 = task, 4 = memo, 6 = expense
    		switch (m_iRecordType)
    		{
    		// Type 0 preselects all five record types. Each other listed type checks only its own
    		// box.
    		case 0:
    		    m_cCheckBoxContactCategory.setChecked(true);
    		    m_cCheckBoxCalendarCategory.setChecked(true);
                m_cCheckBoxTaskCategory.setChecked(true);
                m_cCheckBoxMemoCategory.setChecked(true);
                m_cCheckBoxExpenseCategory.setChecked(true);
    		    break;
    		case 1:
    		    m_cCheckBoxContactCategory.setChecked(true);
    		    break;
    		case 2:
    		    m_cCheckBoxCalendarCategory.setChecked(true);
                break;
    		case 3:
    		    m_cCheckBoxTaskCategory.setChecked(true);
                break;
    		case 4:
                m_cCheckBoxMemoCategory.setChecked(true);
                break;
    		case 6:
                m_cCheckBoxExpenseCategory.setChecked(true);
                break;
            // Any other record type, such as 5, leaves every type checkbox unchecked.
            default:
    		}
    		
    		// A new category starts on the default accounts when those are found on the device.
    		int iIndex = getDefaultContactIndex();
    		if (iIndex >= 0)
    		    m_cSpinnerContactAccounts.setSelection(iIndex);
    
            iIndex = getDefaultCalendarIndex();
            if (iIndex >= 0)
                m_cSpinnerCalendarAccounts.setSelection(iIndex);
    		
    		// A new category has no alarm sounds. Titles are derived from a null URI so both
    		// clickables show the no-sound text.
    		m_uriCalendarAlarm = null;
    		m_sCalendarAlarmTitle = getAlarmTitle(null);
    		m_clickableCalendarAlarm.setDescription(m_sCalendarAlarmTitle);
    		m_uriTaskAlarm = null;
            m_sTaskAlarmTitle = getAlarmTitle(null);
            m_clickableTaskAlarm.setDescription(m_sTaskAlarmTitle);
        }
        
        // Runs for both branches: it paints the color button, applies the special-code locks and
        // sets the sync checkboxes and their original values.
        updateUI();
        
        if (m_lCategoryID > 0)
        	Log.d(TAG, "loadRecord() " + m_cEditText.getText());
        else
        	Log.d(TAG, "loadRecord() [new record]");
    }
    
    @Override
    public boolean saveRecord()
    {
    	// Current time in milliseconds, stored as the category's modified time.
    	Date date = Calendar.getInstance().getTime();
    	long lDate = date.getTime();
    	
		ClSqlDatabase DB = App.DB;
		
		// Without a database nothing is saved and false is returned. Every other path returns
		// true, even when no row was written.
		if (DB == null)
			return false;

    	String sCategory = m_cEditText.getText().toString();
    	if ((sCategory != null) && !sCategory.equals(""))
    	{
    	    sCategory = sCategory.trim();
    	
            // The save goes ahead only when no category has this name (0), or it is this
            // category's own name. A name held by another category writes nothing here; onSave
            // offers a merge for that case before this runs.
            long   lCategoryID = App.DB.getCategoryId(sCategory);
            if ((lCategoryID == 0) || (lCategoryID == m_lCategoryID))
            {
            	ContentValues values = new ContentValues();
            	values.put("clxcategory", sCategory);
            	
            	// Special category 90 is saved with an empty color string. All others store the
            	// Android color converted back to the table's format.
            	if (m_iSpecialCode == 90)
                    values.put("color", "");
            	else
                    values.put("color", CL_Tables.Categories.AndroidToColor(m_iColor));
            	
            	values.put("modifiedHH", lDate);
            	values.put("colorIndex", m_iColorIndex);
            	values.put("isContact", m_cCheckBoxContactCategory.isChecked());
            	values.put("isCalendar", m_cCheckBoxCalendarCategory.isChecked());
                values.put("isTask", m_cCheckBoxTaskCategory.isChecked());
                values.put("isMemo", m_cCheckBoxMemoCategory.isChecked());
                values.put("isExpense", m_cCheckBoxExpenseCategory.isChecked());
                
            	values.put("isHistory", 1);
            	
            	values.put("private", m_cCheckBoxPrivate.isChecked());
            	
            	// The value is an index into m_cContactAccounts. Choosing the default account is
            	// stored as empty name and type. For example, with the default at index 2, picking
            	// 2 writes "" while picking 3 writes that account's name and type. A negative
            	// value leaves the account columns untouched.
            	long l = m_cSpinnerContactAccounts.getSelectedItemLong();
            	if (l >= 0)
            	{
        	    	if (l == getDefaultContactIndex())
        	    	    l = -1;
        	    	if (l >= 0)
        	    	{
        	    	    AndroidAccount cAccount = m_cContactAccounts.get((int)l);
        	    	    values.put("accountName", cAccount.m_sAccountName);
        	    	    values.put("accountType", cAccount.m_sAccountType);
        	    	}
        	    	else
                    {
                        values.put("accountName", "");
                        values.put("accountType", "");
                    }
            	}    	
            	
                // Same rule for the calendar: the default account is stored as 0, any other choice
                // as that account's id.
                l = m_cSpinnerCalendarAccounts.getSelectedItemLong();
                if (l >= 0)
                {
                    if (l == getDefaultCalendarIndex())
                        l = -1;
                    if (l >= 0)
                    {
                        AndroidAccount cAccount = m_cCalendarAccounts.get((int)l);
                        values.put("accountCalendarId", cAccount.m_lID);
                    }
                    else
                        values.put("accountCalendarId", 0);
                }
                
            	boolean bRingtoneUpdated = false; // We track this because if a ringtone was changed we need to updated all related contacts
            	if (App.isRingtoneSupported())
            	{
        	        ContentValues valuesRingtone = new ContentValues();
        	        // The ringtone row values are filled only for a custom URI. The default URI
        	        // means "no ringtone".
        	        if (m_uriRingtone.compareTo(android.provider.Settings.System.DEFAULT_RINGTONE_URI) != 0)
        	        {
        	        	valuesRingtone.put("id", m_uriRingtone.toString());
        	        	valuesRingtone.put("title", m_clickableRingtone.getDescription());
        	        	valuesRingtone.put("category", values.getAsString("clxcategory"));
        	        }
        	        
        	        // With no linked row, a custom URI adds one and links it, while the default
        	        // URI does nothing. With a linked row, returning to the default deletes it and
        	        // stores ringtoneID 0, and any other URI updates it. Each case except the
        	        // no-op marks the ringtone as changed.
        	        if ((m_lRingtoneID == 0) && (m_uriRingtone.compareTo(android.provider.Settings.System.DEFAULT_RINGTONE_URI) != 0))
        	        {
        	        	m_lRingtoneID = DB.addRingtone(valuesRingtone);
        	        	values.put("ringtoneID", m_lRingtoneID);
        	        	bRingtoneUpdated = true;
        	        }
        	        else if (m_lRingtoneID == 0)
        	        {
        	        	// We do nothing because nothing is set
        	        }
        	        else
        	        {
        	        	bRingtoneUpdated = true;
        	        	
        	        	if (m_uriRingtone.compareTo(android.provider.Settings.System.DEFAULT_RINGTONE_URI) == 0)
        	        	{
        	        		App.DB.deleteRingtone(m_lRingtoneID);
        	        		values.put("ringtoneID", 0);
        	        	}
        	        	else
        	        		App.DB.updateRingtone(m_lRingtoneID, valuesRingtone);
                    }
                }
            	
                // Update the calendar alarm sound
            	if (m_uriCalendarAlarm != null)
            	{
                    // The system default ringtone and notification URIs are saved as null, meaning
                    // "no custom alarm". When the field itself is null, no eventAlarmID value is
                    // written.
                    if (m_uriCalendarAlarm.compareTo(android.provider.Settings.System.DEFAULT_RINGTONE_URI) == 0)
                        m_uriCalendarAlarm = null;
                    else if (m_uriCalendarAlarm.compareTo(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI) == 0)
                        m_uriCalendarAlarm = null;
            	    
                    values.put("eventAlarmID", m_uriCalendarAlarm != null ? m_uriCalendarAlarm.toString() : null);
            	}
                
                // Update the task alarm sound
                if (m_uriTaskAlarm != null)
                {
                    // Same handling for the task alarm column.
                    if (m_uriTaskAlarm.compareTo(android.provider.Settings.System.DEFAULT_RINGTONE_URI) == 0)
                        m_uriTaskAlarm = null;
                    else if (m_uriTaskAlarm.compareTo(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI) == 0)
                        m_uriTaskAlarm = null;
                    
                    values.put("taskAlarmID", m_uriTaskAlarm != null ? m_uriTaskAlarm.toString() : null);
                }
        	    
        		DB.updateCategory(m_lCategoryID, values);
            		
                // After a ringtone change, the modified times of affected contacts are bumped.
                // Only contacts with ringtoneID 0, that is without their own ringtone, are
                // matched.
                if (App.isRingtoneSupported() && bRingtoneUpdated)
                {
                    String sTokenWhere = null;
                    String[] sTokens = null;

                    // Special code 100 matches contacts with an empty or null category. Code 90
                    // matches every contact without its own ringtone.
                    if (m_iSpecialCode == 100)
                    {
                        sTokens = new String[2];
                        sTokens[0] = "";
                        sTokens[1] = "0";

                        sTokenWhere = "(clxcategory=? OR clxcategory ISNULL)";
                        sTokenWhere += " AND ringtoneID=?";
                    }
                    else if (m_iSpecialCode == 90)
                    {
                        sTokens = new String[1];
                        sTokens[0] = "0";

                        sTokenWhere = "ringtoneID=?";
                    }
                    else if ((sCategory != null) && (sCategory.length() > 0))
                    {
                        sTokens = new String[2];
                        // multiCategory holds names enclosed in semicolons, so "Work" becomes the
                        // pattern "%;Work;%". That matches ";Home;Work;" but not ";Workshop;".
                        sTokens[0] = "%;" + sCategory + ";%";
                        sTokens[1] = "0";

                        sTokenWhere = "multiCategory LIKE ?";
                        sTokenWhere += " AND ringtoneID=?";
                    }
                    
                    // An empty name with no special code builds no filter, so no contacts are
                    // touched.
                    if (sTokenWhere != null)
                    {
                        // Update all the contacts in this category to use the new ringtone
                        long lModified = System.currentTimeMillis();
                        
                        // Both modified stamps get the same time.
                        ContentValues valuesRecord = new ContentValues();
                        valuesRecord.put("modifiedHH", lModified);
                        valuesRecord.put("modifiedForAndroid", lModified);
                        
                        int iContacts = App.DB.updateContact(sTokenWhere, sTokens, valuesRecord);
                        Log.d(TAG, "Ringtone modified for category, updating all associated contact modified times (" + iContacts + " records)");
                    }
                }
                
                // Color and rename propagation apply only to an existing category. A rename that
                // changes only letter case, such as "work" to "Work", is not propagated because
                // the compare ignores case.
                if (m_lCategoryID != 0)
                {
                    // The color has changed so we need to update the display colors
                    if (m_iColorOriginal != m_iColor)
                        App.DB.updateCategoryForInternalEvents(m_lCategoryID);

                    // The category name has changed so we need to change all records using it
                    if ((m_sOriginalName != null) && !m_sOriginalName.equalsIgnoreCase(sCategory))
                        App.DB.updateCategoryNames(m_sOriginalName, sCategory);
                }
                
                // Record type 1 is contact, 2 is calendar
                if (m_bSyncCategoriesToAccounts && (m_iSpecialCode == 90))
                {
                    if (m_cCheckBoxSyncToAndroidContacts.isChecked())
                        checkAllCategories(1, true);
                    else if (m_bOriginalSyncToAndroidContacts && !m_cCheckBoxSyncToAndroidContacts.isChecked())
                        checkAllCategories(1, false);
                    
                    if (m_cCheckBoxSyncToAndroidCalendar.isChecked())
                        checkAllCategories(2, true);
                    else if (m_bOriginalSyncToAndroidCalendar && !m_cCheckBoxSyncToAndroidCalendar.isChecked())
                        checkAllCategories(2, false);
                }
                else if (m_bSyncCategoriesToAccounts && (m_iSpecialCode != 90))
                {
                    // On any other category, unchecking a box that was checked when loaded clears
                    // that account from the special category 90.
                    if (m_bOriginalSyncToAndroidContacts && !m_cCheckBoxSyncToAndroidContacts.isChecked())
                        updateSpecialCategory(90, 1, false);
                    
                    if (m_bOriginalSyncToAndroidCalendar && !m_cCheckBoxSyncToAndroidCalendar.isChecked())
                        updateSpecialCategory(90, 2, false);
                }
            }
    	}
    		
        // Runs whenever the database exists, even if the name was empty or taken and nothing was
        // written.
        App.DB.refreshCategoryMap();
    	ContactsSync.createAllContactGroups(getContext());

    	return true;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        super.onCreateOptionsMenu(menu);
        
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.item_memu, menu);
        
        // Delete is offered only for an existing category whose special code is neither 90 nor
        // 100.
        boolean bHide = true;
        
    	// Only existing, non-special categories can be deleted
    	if (    (m_lCategoryID != 0)              
                &&((m_iSpecialCode != 90) && (m_iSpecialCode != 100))
    	   )
    	{
    		bHide = false;
    	}

    	if (bHide)
    	    menu.findItem(R.id.item_menu_delete).setVisible(false);
    	
    	return true;
    }
    
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        super.onOptionsItemSelected(item);
        
        switch (item.getItemId()) 
        {
    		// Save only finishes the activity here.
    		case R.id.item_menu_save:
    		    finish();
    	        break;
            case R.id.item_menu_cancel:
                onCancel();
                break;
    		case R.id.item_menu_delete:
    			// The category row is deleted only when it exists and the database is present. The
    			// screen closes either way.
    			if ((m_lCategoryID != 0) && (App.DB != null) )
    				App.DB.deleteCategory(m_lCategoryID);
    			
    		    finish();
    	        break;
            case R.id.item_menu_changetheme:
                onChangeTheme();
                break;
    		default:
            	return false;
        }
        
        // Every branch returns false.
        return false;
    }
                
    /**
     * With bChecked true, this category's stored account is written into every category row, since
     * the update has no selection. With false, the account is cleared from every row only if the
     * number of other bound categories equals the total category count. For example, with 5
     * categories and 5 bound, all are cleared; with 4 bound, nothing changes. iRecordType 1
     * handles contact accounts and 2 the calendar.
     */
    private void checkAllCategories(int iRecordType, boolean bChecked)
    {
        ContentValues values = null;
        
        if (bChecked == false)
        {
            // If all the categories are unchecked it is the same as checked
            String[] selectionArgs = null;
            String filter = null;
            
            // A contact binding means a non-empty account type and a non-null account name. A
            // calendar binding means a non-zero calendar id. Special category 90 is excluded from
            // both counts.
            if (iRecordType == 1)
            {
                selectionArgs = new String[2];
                selectionArgs[0] = "";
                selectionArgs[1] = Integer.toString(90);
                filter = "accountType!=? AND accountName NOT NULL AND specialCode!=?";
            }
            else if (iRecordType == 2)
            {
                selectionArgs = new String[2];
                selectionArgs[0] = "0";
                selectionArgs[1] = Integer.toString(90);
                filter = "accountCalendarId!=? AND specialCode!=?";
            }
            
            Cursor cursorSel = null;
            Cursor cursorAll = null;
            int iSel = 0;
            int iAll = 0;
            if (App.DB != null)
                cursorSel = App.DB.getCategoryCursor(filter, selectionArgs);
            if (cursorSel != null)
            {
                iSel = cursorSel.getCount();
                cursorSel.close();
                cursorSel = null;
            }
                
            if (App.DB != null)
                cursorAll = App.DB.getCategoryCursor(0, null, false);
            if (cursorAll != null)
            {
                iAll = cursorAll.getCount();
                cursorAll.close();
            }
            
            if (iSel == iAll)
            {
                // Passed in categories count matches all the categories
                // Now we reset all the categories as none
                values = new ContentValues();
                if (iRecordType == 1)
                {
                    values.put("accountName", "");
                    values.put("accountType", "");
                }
                else if (iRecordType == 2)
                    values.put("accountCalendarId", 0);
            }
        }
        else
        {
            values = new ContentValues();
            if (iRecordType == 1)
            {
                values.put("accountName", m_sAccountName);
                values.put("accountType", m_sAccountType);
            }
            else if (iRecordType == 2)
            {
                values.put("accountCalendarId", m_lCalendarId);
            }
        }
        
        if ((values != null) && (App.DB != null))
            App.DB.update(CL_Tables.Categories.CONTENT_URI, values, null, null);
    }
    
    /**
     * Sets or clears the contact (type 1) or calendar (type 2) account on every category with the
     * given special code. Setting copies this screen's stored account values.
     */
    protected void updateSpecialCategory(int iSpecialCode, int iAndroidRecordType, boolean bChecked)
    {
        ContentValues values = new ContentValues();
        
        if (iAndroidRecordType == 1)
        {
            if (bChecked)
            {
                values.put("accountName", m_sAccountName);
                values.put("accountType", m_sAccountType);
            }
            else
            {
                values.put("accountName", "");
                values.put("accountType", "");
            }
        }
        else if (iAndroidRecordType == 2)
        {
            if (bChecked)
                values.put("accountCalendarId", m_lCalendarId);
            else
                values.put("accountCalendarId", 0);
        }
        
        String[] selectionArgs = new String[1];
        selectionArgs[0] = Integer.toString(iSpecialCode);
        String filter = "specialCode=?";
        
        if (App.DB != null)
            App.DB.update(CL_Tables.Categories.CONTENT_URI, values, filter, selectionArgs);
    }
    
    @Override
    protected void onCancel() 
    {
        // Closes the screen; this method itself writes nothing.
        finish();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) 
    {
        // Keys must match those written by onSaveInstanceState.
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null)
        {
        	m_lCategoryID                = savedInstanceState.getLong("m_lCategoryID");
            m_lCalendarId                = savedInstanceState.getLong("m_lCalendarId");
            m_iColor                     = savedInstanceState.getInt("m_iColor");
            m_iColorIndex                = savedInstanceState.getInt("m_iColorIndex");
            m_iSpecialCode               = savedInstanceState.getInt("m_iSpecialCode");
            m_sOriginalName              = savedInstanceState.getString("m_sOriginalName");
            m_sAccountName               = savedInstanceState.getString("m_sAccountName");
            m_sAccountType               = savedInstanceState.getString("m_sAccountType");
            m_bSyncCategoriesToAccounts  = savedInstanceState.getBoolean("m_bSyncCategoriesToAccounts");
            m_lRingtoneID                = savedInstanceState.getLong("m_lRingtoneID");
            m_uriRingtone                = savedInstanceState.getParcelable("m_uriRingtone");
            m_uriRingtoneOriginal        = savedInstanceState.getParcelable("m_uriRingtoneOriginal");
            String sRingtoneTitle        = savedInstanceState.getString("m_sRingtoneTitle");
            // Restores the ringtone text the user saw, which may differ from the stored title if a
            // new ringtone was picked before recreation.
            if (sRingtoneTitle != null)
                m_clickableRingtone.setDescription(sRingtoneTitle);
            
        	// Reapplies the color button, special-code locks and sync checkboxes from the restored
        	// fields. This also resets the original sync states to the restored values.
        	updateUI();
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);

        // Flags the next onResume to skip loadRecord, so values restored from this bundle are not
        // overwritten by the database.
        m_iResultCode = RESULT_SAVED_INSTANCE;
        
        if (outState != null)
        {
        	outState.putLong("m_lCategoryID", m_lCategoryID);
            outState.putLong("m_lCalendarId", m_lCalendarId);
            outState.putInt("m_iColor", m_iColor);
            outState.putInt("m_iColorIndex", m_iColorIndex);
            outState.putInt("m_iSpecialCode", m_iSpecialCode);
            outState.putString("m_sOriginalName", m_sOriginalName);
            outState.putString("m_sAccountName", m_sAccountName);
            outState.putString("m_sAccountType", m_sAccountType);
            outState.putBoolean("m_bSyncCategoriesToAccounts", m_bSyncCategoriesToAccounts);
            outState.putLong("m_lRingtoneID", m_lRingtoneID);
            outState.putParcelable("m_uriRingtone", m_uriRingtone);
            outState.putParcelable("m_uriRingtoneOriginal", m_uriRingtoneOriginal);
            outState.putString("m_sRingtoneTitle", m_clickableRingtone.getDescription());
        }
    }
    
    /**
     * Shared by loadRecord and onRestoreInstanceState to turn the fields into view state. Special
     * code 100 keeps its color button; other special codes hide it and the color label.
     */
    protected void updateUI()
    {
        updateColor(m_iColor, m_iColorIndex);
        
        if (m_iSpecialCode > 0)
        {
            m_cEditText.setEnabled(false);
            if (m_iSpecialCode != 100)
                m_cButtonColor.setVisibility(View.GONE);
      
            if (findViewById(R.id.TextViewColor) != null)
                findViewById(R.id.TextViewColor).setVisibility(View.GONE);
            
            m_cEditText.setFocusable(false);
            m_cEditText.setFocusableInTouchMode(false);
        }
        
        if (m_bSyncCategoriesToAccounts)
        {
            m_cCheckBoxSyncToAndroidContacts.setVisibility(View.VISIBLE);
            m_cCheckBoxSyncToAndroidCalendar.setVisibility(View.VISIBLE);
        
            // The contacts box is checked when an account type is stored, and the calendar box
            // when a calendar id is stored. Each state is captured immediately as its original for
            // saveRecord.
            if ((m_sAccountType != null) && (m_sAccountType.length() > 0))
                m_cCheckBoxSyncToAndroidContacts.setChecked(true);
            else
                m_cCheckBoxSyncToAndroidContacts.setChecked(false);
            m_bOriginalSyncToAndroidContacts = m_cCheckBoxSyncToAndroidContacts.isChecked();
            
            if (m_lCalendarId != 0)
                m_cCheckBoxSyncToAndroidCalendar.setChecked(true);
            else
                m_cCheckBoxSyncToAndroidCalendar.setChecked(false);
            m_bOriginalSyncToAndroidCalendar = m_cCheckBoxSyncToAndroidCalendar.isChecked();
        }
        else
        {
            m_cCheckBoxSyncToAndroidContacts.setVisibility(View.GONE);
            m_cCheckBoxSyncToAndroidCalendar.setVisibility(View.GONE);
        }
        
        // Updates the mark-private text after the private checkbox may have been set by
        // loadRecord.
        updateMarkPrivateClickable();
    }
    
    /**
     * Index 0 of each list becomes a "do not synchronize" entry, so the spinners list it first and
     * real accounts start at index 1.
     */
    protected void getAccounts()
    {
        m_cContactAccounts  = ContactsSync.getContactAccounts(getContext(), true);
        m_cCalendarAccounts = CalendarSync.getCalendarAccounts(getContext(), false);
        
        m_cContactAccounts.add(0, new AndroidAccount(-1, getString(R.string.do_not_synchronize), "-", "-", 1));
        m_cCalendarAccounts.add(0, new AndroidAccount(-1, getString(R.string.do_not_synchronize), "-", "-", 2));
    }
    
    /**
     * Returns the index of the first account whose name and type both match, ignoring case, or -1.
     * A null argument never matches, because equalsIgnoreCase(null) is false.
     */
    protected int getContactAccountIndex(String sAccountName, String sAccountType)
    {
        int iIndex = -1;
        
        if (m_cContactAccounts != null)
        {
            int iAccounts = m_cContactAccounts.size();
            
            for (int i=0; i<iAccounts; i++)
            {
                AndroidAccount cAccount = m_cContactAccounts.get(i);
                if (    (cAccount.m_sAccountName.equalsIgnoreCase(sAccountName)) 
                      &&(cAccount.m_sAccountType.equalsIgnoreCase(sAccountType))
                   )
                {
                    iIndex = i;
                    break;
                }
            }
        }
        
        return iIndex;
    }
    
    /**
     * Returns the index of the first calendar account with the given id, or -1.
     */
    protected int getCalendarAccountIndex(long lAccountId)
    {
        int iIndex = -1;
        
        if (m_cCalendarAccounts != null)
        {
            int iAccounts = m_cCalendarAccounts.size();
            
            for (int i=0; i<iAccounts; i++)
            {
                AndroidAccount cAccount = m_cCalendarAccounts.get(i);
                if (cAccount.m_lID == lAccountId) 
                {
                    iIndex = i;
                    break;
                }
            }
        }
        
        return iIndex;
    }
    
    protected int getDefaultContactIndex()
    {
        // The preference holds "type;name". The parts are passed swapped to match the (name, type)
        // parameters, so "typeA;nameB" looks up name nameB with type typeA. Anything that does not
        // split into exactly two parts yields -1, such as a name containing another semicolon.
        String sAccountInfo = App.getPrefStr("accountContactDefault", null);
        if ((sAccountInfo != null) && (sAccountInfo.length() > 0))
        {
            String[] sAccount = sAccountInfo.split(";");
            if ((sAccount != null) && (sAccount.length == 2))
                return getContactAccountIndex(sAccount[1], sAccount[0]);
        }
        
        return -1;
    }
    
    protected int getDefaultCalendarIndex()
    {
        // A negative or missing calendarId preference means no default.
        long lDefault = App.getPrefLong("calendarId", -1);
        
        if (lDefault >= 0)
            return getCalendarAccountIndex(lDefault);
        
        return -1;
    }
    
    protected void onSelectRingtone()
    {
        // Opens the system ringtone picker with the current choice preselected. The result arrives
        // in onActivityResult under ACTIVITY_GETRINGTONE.
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
    
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);          
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, m_uriRingtone);     
        startActivityForResult(intent, ACTIVITY_GETRINGTONE);
    }
    
    protected void onRingtoneReceived(Intent intent)
    {
        try
        {
            String sTitle = null;
            
            if (intent != null)
            {
                Log.logIntent(intent, "CategoryEditActivity.onRingtoneReceived()");
                
                // A null picked URI leaves the current ringtone unchanged. An intent without
                // extras throws here, and the exception is caught and logged below.
                Uri uriRingtone = (Uri)intent.getExtras().get(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (uriRingtone == null)
                    return;
                m_uriRingtone = uriRingtone;

                // The default URI gets the app's default text. Any other URI gets the title
                // RingtoneManager reports, and if no Ringtone is returned the description is left
                // as it was.
                if (uriRingtone.compareTo(android.provider.Settings.System.DEFAULT_RINGTONE_URI) == 0)
                {
                    sTitle = getString(R.string.ringtone_default);
                }
                else
                {
                    Ringtone ringtone = RingtoneManager.getRingtone(getContext(), uriRingtone);
                    
                    if (ringtone != null)
                        sTitle = ringtone.getTitle(getContext());
                }
            }
            
            if (sTitle != null)
                m_clickableRingtone.setDescription(sTitle);
        }
        catch (Exception e)
        {
            Log.e(TAG, "onRingtoneReceived()", e);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // The result code is not checked, so a cancelled picker also reaches onRingtoneReceived;
        // it does nothing for a null intent.
        super.onActivityResult(requestCode, resultCode, intent);
        
        switch (requestCode)
        {
        case ACTIVITY_GETRINGTONE:
            onRingtoneReceived(intent);
            break;
        }
    }
    
    protected void updateMarkPrivateClickable()
    {
        // The text names what confirming will do: mark every record private when the box is
        // checked, unmark them otherwise.
        if (m_cCheckBoxPrivate.isChecked())
            m_clickableMarkPrivate.setText(getString(R.string.mark_all_records_private));
        else
            m_clickableMarkPrivate.setText(getString(R.string.unmark_all_records_private));
    }
    
    @Override
    protected void onMarkPrivate()
    {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());

        builder.setTitle(R.string.app_name);
        
        // The confirmation message follows the checkbox, matching the action
        // onMarkPrivateConfirmed will apply.
        if (m_cCheckBoxPrivate.isChecked())
            builder.setMessage(R.string.mark_all_private_confirmation);
        else
            builder.setMessage(R.string.unmark_all_private_confirmation);
        
        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() 
        {
             public void onClick(DialogInterface dialog, int which) 
             { 
                 onMarkPrivateConfirmed();
             }
         });
        builder.setNegativeButton(R.string.No, null);
        builder.show();
    }
    
    protected void onMarkPrivateConfirmed()
    {
        // Name and flag are read on the UI thread into finals before the worker starts. The name
        // is the current, untrimmed field text, which may differ from the stored name.
        final String  sCategoryName = m_cEditText.getText().toString();
        final boolean bPrivate      = m_cCheckBoxPrivate.isChecked();
        
        showGenericProgress(getString(R.string.updating_records), -1);
        Thread thread = new Thread()
        {
            public void run()
            {
                try
                {
                    Log.d(TAG, "onMarkPrivateConfirmed()"); 
                    ContentValues values = new ContentValues();
                    // Contacts, events, tasks, memos and expenses are each updated with the same
                    // filter and values.
                    Uri uris[] = new Uri[5];
                    
                    uris[0] = CL_Tables.ClxContacts.CONTENT_URI;
                    uris[1] = CL_Tables.Events.CONTENT_URI;
                    uris[2] = CL_Tables.Tasks.CONTENT_URI;
                    uris[3] = CL_Tables.Memos.CONTENT_URI;
                    uris[4] = Expenses.CONTENT_URI;
                    
                    String[] whereValues = new String[1];
                    // Same semicolon-delimited LIKE pattern as the ringtone update, for example
                    // "%;Work;%".
                    whereValues[0] = "%;" + sCategoryName + ";%";
                    
                    values.put("private", bPrivate ? 1 : 0);
                    
                    for (int i=0; i<uris.length; i++)
                        App.DB.update(uris[i], values, "multiCategory LIKE ?", whereValues);
                }
                catch (Exception e)
                {
                    Log.e(TAG, "onMarkPrivateConfirmed()", e);
                }
                
                // Runs after the catch as well, so the progress indicator is dismissed even when
                // an update fails.
                dismissGenericProgress();
            }
        };
        
        thread.start();
    }

    //===================================================================================
    // Category merge code
    //===================================================================================
    
    /**
     * Get the name of a category
     */
    protected String getCategoryName(long lCategoryID)
    {
        // Returns null without a database or when no row exists for the id. Otherwise it returns
        // column 1, the name.
        if (App.DB == null)
            return null;
        
        Cursor cursor = App.DB.getCategory(lCategoryID);
        String sCategory = null;

        if (cursor != null)
        {
            if (cursor.moveToFirst())
                sCategory = cursor.getString(1);

            cursor.close();
        }

        return sCategory;
    }

    /**
     * Show a prompt to merge two categories
     */
    protected void mergeCategoriesPrompt(final long lCategoryID, final long lCategoryIDMain)
    {
        // lCategoryID is the category to be absorbed and deleted, and lCategoryIDMain the one that
        // remains.
        if (App.DB == null)
            return;

        String sCategoryFrom = getCategoryName(lCategoryID);
        String sCategoryTo   = getCategoryName(lCategoryIDMain);   
          
        // If the main category has no name use the current category in its place
        if ((sCategoryTo == null) || (sCategoryTo.length() == 0))
            sCategoryTo = sCategoryFrom;

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());

        builder.setTitle(R.string.app_name);
        // The prompt text is filled with the absorbed and the remaining category names, in that
        // order.
        builder.setMessage(Utility.getString(getString(R.string.merge_categories_prompt), sCategoryFrom, sCategoryTo));
            
        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() 
        {
             public void onClick(DialogInterface dialog, int which) 
             { 
                 mergeCategories(lCategoryID, lCategoryIDMain);
             }
         });
        builder.setNegativeButton(R.string.No, null);
        builder.show();            
    }

    /**
     * Merge all records from the category lCategoryID to lCategoryIDMain and then
     * delete lCategoryID.
     */
    protected void mergeCategories(long lCategoryID, long lCategoryIDMain)
    {
        if (App.DB == null)
            return;

        // Records of the absorbed category are renamed to the main category's stored name before
        // the absorbed row is deleted. For example, when editing "Job" (id 5) and typing "Work",
        // which is id 9, records tagged "Work" become "Job" and id 9 is removed. The following
        // onSave can then save this category as "Work".
        String sCategoryFrom = getCategoryName(lCategoryID);
        String sCategoryTo   = getCategoryName(lCategoryIDMain);            
        App.DB.updateCategoryNames(sCategoryFrom, sCategoryTo);
        App.DB.deleteCategory(lCategoryID);
        
        // Repeats the merge check and, if no other category holds the typed name any more, takes
        // the normal save path.
        onSave();
    }

    /**
     * Is the record being saved a merged record where the category name exists, but is different from this one
     */
    protected boolean isCategoryMerge()
    {
        // True only when editing an existing category and the trimmed typed name belongs to a
        // different category. A new category with a taken name returns false, and saveRecord then
        // writes nothing.
        String    sCategory = m_cEditText.getText().toString();
        long      lCategoryIDMerge = 0;
        
        if ((sCategory == null) || sCategory.equals(""))
            return false;
        
        sCategory = sCategory.trim();
        
        lCategoryIDMerge = App.DB.getCategoryId(sCategory);
        if ((lCategoryIDMerge != 0) && (lCategoryIDMerge != m_lCategoryID) && (m_lCategoryID != 0))
            return true;
        
        return false;
    }
    
    /**
     * Save this record.
     */
    @Override
    protected void onSave() 
    {
        // On a merge, the other category's id is looked up again from the trimmed name and passed
        // as the one to absorb, with this category as the main one.
        if (isCategoryMerge())
        {
            String    sCategory = m_cEditText.getText().toString();
            long      lCategoryIDMerge = 0;
            
            if ((sCategory == null) || sCategory.equals(""))
                lCategoryIDMerge = 0;
            else
            {
                sCategory = sCategory.trim();
                lCategoryIDMerge = App.DB.getCategoryId(sCategory);
            }
            
            mergeCategoriesPrompt(lCategoryIDMerge, m_lCategoryID);
        }
        else
        {
            super.onSave();
        }
    }
    
    // Record type 2 is calendar, 3 is task
    protected void onAlarmSound(final int iRecordType)
    {
        // The current URI for the record type is passed so the picker can preselect it. Types
        // other than 2 and 3 pass null.
        Uri uri = null;
        switch (iRecordType)
        {
        case 2:
            uri = m_uriCalendarAlarm;
            break;
        case 3:
            uri = m_uriTaskAlarm;
            break;
        }

        showAlarmPicker(uri,  
            new BaseActivity.ShowAlarmPickerCallback() 
            {
                @Override
                public void onShowAlarmPicker(Uri alarmSound)
                {
                    // The chosen URI and its title replace the field for the same record type.
                    // They are stored only in memory until saveRecord runs.
                    String sTitle = getAlarmTitle(alarmSound);
                    
                    switch (iRecordType)
                    {
                    case 2:
                        m_uriCalendarAlarm    = alarmSound;
                        m_sCalendarAlarmTitle = sTitle;
                        m_clickableCalendarAlarm.setDescription(m_sCalendarAlarmTitle);
                        break;
                    case 3:
                        m_uriTaskAlarm        = alarmSound;
                        m_sTaskAlarmTitle     = sTitle;
                        m_clickableTaskAlarm.setDescription(m_sTaskAlarmTitle);
                        break;
                    }
                }
            });
    }
    
    @Override
    protected boolean useCardTheme() 
    {
        // The card theme is used exactly when the new interface is active, matching the layout
        // choice in initializeView.
        return App.useNewInterface(getContext());
    }
    
    @Override
    public long getAddDate() 
    {
        // Always returns 0.
        return 0;
    }
}
