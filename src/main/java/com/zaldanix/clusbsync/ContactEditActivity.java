/*
 * Edits one contact or contact template in a form and writes it back to the database. onCreate
 * turns the intent action into m_lRecordID (-1 for a new contact, -2 for an unknown action, which
 * finishes), and initializeView builds the rows. onResume calls loadRecord, which turns a contact,
 * a template, or a template made from a contact into a cursor that cursorToUI shows. saveRecord
 * gathers the form through recordToContentValues and then updates, inserts or skips the record,
 * and onDelete removes it. Label buttons keep their chosen label id in their tag, and m_cAddress
 * holds the address parts shared by the address dialog callbacks and the load and save paths.
 */
package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Locale;

/**
 * Adds and edits a contact: names, company, job title, ten phones, three emails, three web
 * addresses, three postal addresses, notes, categories and the private flag. Started with
 * ACTION_INSERT for a new contact or ACTION_EDIT and the contact's URI, and as the edit pane of
 * ContactsListActivity and TodayListActivity in tablet mode.
 */
public class ContactEditActivity extends BaseEditActivity
{
    /**
     * Used as the tag of every log line this class writes.
     */
    private static final String TAG = "ContactEditActivity";
    
    /**
     * Phone label ids in the order offered, the labels ContactViewActivity.getPhoneLabel() names.
     */
    protected static final int[] PHONE_LABELS = {3, 2, 1, 4, 5, 6, 12, 10, 19, 8, 9, 11, 13, 14, 15, 16, 17, 18, 20, 7};
    
    /**
     * The label each phone slot shows until one is picked.
     */
    protected static final int[] DEFAULT_PHONE_LABELS = {3, 2, 1, 4, 5, 6, 12, 10, 19, 7};
    
    /**
     * The label button whose label is being picked. ButtonLabelDismissListener fills it from the
     * chosen option and clears it.
     */
    protected Button m_cButtonLabel = null;
    
    /**
     * Set in initializeView and read by cursorToUI and recordToContentValues, so those two must
     * run only after the views exist.
     */
    private EditText   m_editFirstName   = null;
    private EditText   m_editMiddleName  = null;
    private EditText   m_editLastName    = null;
    private EditText   m_editCompany     = null;
    private EditText   m_editJobTitle    = null;
    private EditText   m_editNote        = null;
    private CheckBox   m_checkPrivate    = null;
    
    /**
     * The sizes 10 and 3 must match the loop bounds in initializeView, cursorToUI,
     * recordToContentValues and isEmptyContact, which index these arrays from 0 while the column
     * helpers number slots from 1.
     */
    private Button[]   m_buttonPhoneLabel   = new Button[10];
    private EditText[] m_editPhone          = new EditText[10];
    private EditText[] m_editEmail          = new EditText[3];
    private EditText[] m_editWeb            = new EditText[3];
    private Button[]   m_buttonAddressLabel = new Button[3];
    private EditText[] m_editAddress        = new EditText[3];
    
    /**
     * The postal addresses, filled by the address dialog. Request codes 1 to 3 name them.
     */
    private LocationPickerDialog.LocationInfo[] m_cAddress = {new LocationPickerDialog.LocationInfo(), new LocationPickerDialog.LocationInfo(), new LocationPickerDialog.LocationInfo()};
    
    /**
     * Name parts the screen does not edit, kept so the full name is built with them.
     */
    private String m_sPrefix = null;
    private String m_sSuffix = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // The side menu is turned off after the base onCreate and before the view is built.
        m_bUseSideMenu = false;
        
        // RESULT_SAVED_INSTANCE tells the first onResume to skip loadRecord, so fields restored
        // from the saved state are not overwritten by database values.
        if (savedInstanceState != null)
            m_iResultCode = RESULT_SAVED_INSTANCE;
        
        Intent intent = getIntent();
        String sAction = intent.getAction();
        
        // The last URI path segment must be a number; for example a URI ending in /42 gives
        // m_lRecordID 42, and a non-numeric segment makes parseLong throw.
        if (Intent.ACTION_EDIT.equals(sAction))
        {
            Uri uri = intent.getData();
            if (uri != null)
                m_lRecordID = Long.parseLong(uri.getLastPathSegment());
        }
        else if (Intent.ACTION_INSERT.equals(sAction))
            m_lRecordID = -1;
        else
        {
            // -2 marks an action this screen cannot handle; finish is followed by return so no
            // view is built.
            m_lRecordID = -2;
            Log.e(TAG, "Unknown action, exiting");
            finish();
            return;
        }
        
        // Must come before initializeView, because the window feature has to be requested before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        initializeView();
    }
    
    @Override
    protected void initializeView()
    {
        // The options menu opens on the form itself
        m_iContextViewID = R.id.LinearLayout01;
        
        // The base initialization runs after m_iContextViewID is set, so it can use the form's id.
        super.initializeView();
        
        // In a tablet sub-screen the content view is not set here, so the ids below are looked up
        // in the view that is already in place.
        if (isTabletSubScreen() == false)
        {
            setContentView(R.layout.contact_edit);
            showTemplateViews(m_bIsTemplate);
            TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, TitleBarHelper.APPLICATION_CONTACTS_EDIT);
        }
        
        // Set after the base call and before the rows are built.
        m_iViewParentID = R.id.LinearLayout01;
        
        m_editFirstName  = (EditText)findViewById(R.id.EditTextFirstName);
        m_editMiddleName = (EditText)findViewById(R.id.EditTextMiddleName);
        m_editLastName   = (EditText)findViewById(R.id.EditTextLastName);
        m_editCompany    = (EditText)findViewById(R.id.EditTextCompanyName);
        m_editJobTitle   = (EditText)findViewById(R.id.EditTextJobTitle);
        m_editNote       = (EditText)findViewById(R.id.note);
        m_checkPrivate   = (CheckBox)findViewById(R.id.CheckBoxPrivate);
        
        LinearLayout layoutRows = (LinearLayout)findViewById(R.id.LinearLayoutPhones);
        // Clearing the section first means a second call to initializeView replaces the rows
        // rather than adding ten more.
        layoutRows.removeAllViews();
        for (int i = 0; i < 10; i++)
        {
            View row = addRow(layoutRows);
            m_buttonPhoneLabel[i] = (Button)row.findViewById(R.id.ButtonLabel);
            m_buttonPhoneLabel[i].setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // The option list is rebuilt on each click in PHONE_LABELS order, so its first
                    // entry is label 3 and its last is label 7.
                    GenericOptionList.GenericOption[] options = new GenericOptionList.GenericOption[PHONE_LABELS.length];
                    for (int j = 0; j < PHONE_LABELS.length; j++)
                        options[j] = new GenericOptionList.GenericOption(PHONE_LABELS[j], ContactViewActivity.getPhoneLabel(PHONE_LABELS[j], null, getContext()));
                    // The clicked button is passed on so the chosen label is written back to that
                    // slot only.
                    onLabel((Button)v, options);
                }
            });
            m_editPhone[i] = (EditText)row.findViewById(R.id.EditTextValue);
            // Phone fields get the phone keyboard.
            m_editPhone[i].setInputType(InputType.TYPE_CLASS_PHONE);
        }
        
        layoutRows = (LinearLayout)findViewById(R.id.LinearLayoutEmails);
        layoutRows.removeAllViews();
        for (int i = 0; i < 3; i++)
        {
            View row = addRow(layoutRows);
            ((Button)row.findViewById(R.id.ButtonLabel)).setText(ContactViewActivity.getEmailLabel(0, i + 1, getContext()));
            m_editEmail[i] = (EditText)row.findViewById(R.id.EditTextValue);
            m_editEmail[i].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
        
        layoutRows = (LinearLayout)findViewById(R.id.LinearLayoutWebs);
        layoutRows.removeAllViews();
        for (int i = 0; i < 3; i++)
        {
            View row = addRow(layoutRows);
            ((Button)row.findViewById(R.id.ButtonLabel)).setText(ContactViewActivity.getUrlLabel(0, i + 1, getContext()));
            m_editWeb[i] = (EditText)row.findViewById(R.id.EditTextValue);
            m_editWeb[i].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        }
        
        layoutRows = (LinearLayout)findViewById(R.id.LinearLayoutAddresses);
        layoutRows.removeAllViews();
        for (int i = 0; i < 3; i++)
        {
            View row = addRow(layoutRows);
            // Each address label button offers labels 1 to 3, the same range cursorToUI accepts
            // when it reads a stored address label.
            m_buttonAddressLabel[i] = (Button)row.findViewById(R.id.ButtonLabel);
            m_buttonAddressLabel[i].setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // The three address labels are offered with ids 1 to 3.
                    GenericOptionList.GenericOption[] options = new GenericOptionList.GenericOption[3];
                    for (int j = 0; j < 3; j++)
                        options[j] = new GenericOptionList.GenericOption(j + 1, ContactViewActivity.getAddressLabel(j + 1, getContext()));
                    onLabel((Button)v, options);
                }
            });
            m_editAddress[i] = (EditText)row.findViewById(R.id.EditTextValue);
            // The field opens the address dialog; the result comes back in onLocationResult()
            setupLocationAddressField(m_editAddress[i], null, true, i + 1);
        }
        
        // The category rows are built only after the rest of the form.
        initializeCategories(R.id.category_entries, R.id.button_category_add, false);
        Utility.fixLargeEditText(m_editNote);
        updateNoteFontSize(m_editNote);
        
        updateAllFonts((LinearLayout)findViewById(R.id.LinearLayout01));
        updateCardTheme((LinearLayout)findViewById(R.id.LinearLayout01), m_iThemeID);
        
        // The context menu is attached to the same view m_iContextViewID names.
        registerForContextMenu(findViewById(m_iContextViewID));
        initContextMenu();
        
        // The note gets focus only when the caller asked for FOCUS_NOTE.
        if (m_focusField == FOCUS_NOTE)
        {
            // Posted to the handler so focus and the cursor at the end of the note are set after
            // the layout has been built, not during initializeView.
            m_handler.post(new Runnable()
            {
                public void run()
                {
                    m_editNote.requestFocus();
                    m_editNote.setSelection(m_editNote.getText().length());
                }
            });
        }
    }
    
    /**
     * Adds one label and value row to a section.
     */
    protected View addRow(ViewGroup layoutSection)
    {
        // The row is inflated with no parent and then added, so each call appends one row at the
        // end of the section.
        View row = View.inflate(getContext(), R.layout.contact_edit_row, null);
        layoutSection.addView(row);
        return row;
    }
    
    /**
     * Offers the labels for a label button. ButtonLabelDismissListener writes the pick to the
     * button's text and tag.
     */
    protected void onLabel(Button button, GenericOptionList.GenericOption[] options)
    {
        // Must be stored before the dialog is shown, because the dismiss listener reads this field
        // to know which button to update.
        m_cButtonLabel = button;
        
        // The dialog uses the activity's dialog theme.
        GenericOptionList dlg = new GenericOptionList(getContext(), options, getDialogTheme());
        dlg.setOnDismissListener(new ButtonLabelDismissListener(this));
        dlg.show();
    }
    
    /**
     * Writes the label text and keeps the label id in the tag; getLabel relies on this having run
     * first, which cursorToUI does for every phone and address slot.
     */
    protected static void setLabel(Button button, long lLabel, String sText)
    {
        button.setText(sText);
        button.setTag(new GenericOptionList.GenericOption(lLabel, sText));
    }
    
    /**
     * Throws if setLabel was never called for this button, since the tag would then be null.
     */
    protected static long getLabel(Button button)
    {
        return ((GenericOptionList.GenericOption)button.getTag()).m_lID;
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // A failure while loading is logged rather than thrown, so the screen stays open with
        // whatever it shows.
        try
        {
            // A restored activity keeps the fields it restored, once
            if (m_iResultCode != RESULT_SAVED_INSTANCE && m_bSkipLoad == false)
                loadRecord();
            // After the first resume the code is RESULT_OK, so later resumes reload from the
            // database unless m_bSkipLoad asks to skip once.
            m_iResultCode = RESULT_OK;
            m_bSkipLoad   = false;
        }
        catch (Exception e)
        {
            Log.e(TAG, "onResume()", e);
        }
    }
    
    /**
     * Shows a contact cursor (one of CONTACT_FIELDS_ALL's columns, read by name), or the defaults
     * of a new contact with a null cursor.
     */
    @Override
    protected void cursorToUI(Cursor cursor)
    {
        Intent intent = getIntent();
        // A null cursor gives empty values, so every field below reads null and shows "" or its
        // default label.
        ContentValues cv = cursor != null ? ClSqlDatabase.cursorToContentValues(cursor) : new ContentValues();
        
        m_sPrefix = cv.getAsString("prefix");
        m_sSuffix = cv.getAsString("suffix");
        setText(m_editFirstName,  cv.getAsString("firstName"));
        setText(m_editMiddleName, cv.getAsString("middleName"));
        setText(m_editLastName,   cv.getAsString("lastName"));
        setText(m_editCompany,    cv.getAsString("companyName"));
        setText(m_editJobTitle,   cv.getAsString("jobTitle"));
        removeLengthFilter(m_editNote);
        setText(m_editNote,       cv.getAsString("notes"));
        
        // Column slots are numbered 1 to 10 while the view arrays start at 0, hence the i - 1
        // index.
        for (int i = 1; i <= 10; i++)
        {
            Integer iLabel = cv.getAsInteger(CL_Tables.ClxContacts.getPhoneLabel(i));
            // A missing or zero stored label falls back to the slot's default; for example slot 3
            // with no label gets DEFAULT_PHONE_LABELS[2], which is 1.
            int iPhoneLabel = (iLabel == null || iLabel == 0) ? DEFAULT_PHONE_LABELS[i - 1] : iLabel;
            setText(m_editPhone[i - 1], cv.getAsString(CL_Tables.ClxContacts.getPhoneValue(i)));
            // The stored custom label text is passed along with the label id to build the button
            // text.
            setLabel(m_buttonPhoneLabel[i - 1], iPhoneLabel, ContactViewActivity.getPhoneLabel(iPhoneLabel, cv.getAsString(CL_Tables.ClxContacts.getPhoneCustomLabel(i)), getContext()));
        }
        
        for (int i = 1; i <= 3; i++)
        {
            setText(m_editEmail[i - 1], cv.getAsString(CL_Tables.ClxContacts.getEmailValue(i)));
            setText(m_editWeb[i - 1],   cv.getAsString(CL_Tables.ClxContacts.getURLURL(i)));
            
            LocationPickerDialog.LocationInfo info = new LocationPickerDialog.LocationInfo();
            info.Street    = cv.getAsString(CL_Tables.ClxContacts.getAddressStreetAddress(i));
            info.City      = cv.getAsString(CL_Tables.ClxContacts.getAddressCity(i));
            info.State     = cv.getAsString(CL_Tables.ClxContacts.getAddressState(i));
            info.Zip       = cv.getAsString(CL_Tables.ClxContacts.getAddressZipCode(i));
            info.Country   = cv.getAsString(CL_Tables.ClxContacts.getAddressCountry(i));
            // A missing latitude or longitude becomes 0.
            Double dLatitude  = cv.getAsDouble(CL_Tables.ClxContacts.getAddressLatitude(i));
            Double dLongitude = cv.getAsDouble(CL_Tables.ClxContacts.getAddressLongitude(i));
            info.Latitude  = dLatitude  == null ? 0 : dLatitude;
            info.Longitude = dLongitude == null ? 0 : dLongitude;
            // Each slot gets a new LocationInfo, so a dialog result picked before this load is
            // discarded.
            m_cAddress[i - 1] = info;
            setText(m_editAddress[i - 1], cv.getAsString(CL_Tables.ClxContacts.getAddressFreeFormAddress(i)));
            
            Integer iLabel = cv.getAsInteger(CL_Tables.ClxContacts.getAddressLabel(i));
            // Only labels 1 to 3 are kept; for example a stored label of 5 in slot 2 is shown as
            // label 2, the slot number.
            int iAddressLabel = (iLabel == null || iLabel < 1 || iLabel > 3) ? i : iLabel;
            setLabel(m_buttonAddressLabel[i - 1], iAddressLabel, ContactViewActivity.getAddressLabel(iAddressLabel, getContext()));
        }
        
        if (cursor != null)
        {
            // The box is checked only for a stored value of exactly 1.
            Long lPrivate = cv.getAsLong("private");
            m_checkPrivate.setChecked(lPrivate != null && lPrivate == 1);
            
            String sCategories = cv.getAsString("multiCategory");
            // multiCategory wins, and clxcategory is used only when multiCategory is null or
            // empty.
            if (sCategories == null || sCategories.length() == 0)
                sCategories = cv.getAsString("clxcategory");
            updateCategory(sCategories);
        }
        else
        {
            // A new contact takes its category, private flag, note and phone from the extras
            String sCategory = null;
            if (!isTabletSubScreen() && intent != null)
                sCategory = intent.getStringExtra(INTENTEXTRA_CATEGORY);
            // With no category extra, the "defaultCategoryContact" preference is used; a value of
            // "-" means no category, as does a null one.
            if (sCategory == null || sCategory.length() == 0)
                sCategory = App.getPrefStr("defaultCategoryContact", "");
            if (sCategory == null || sCategory.equalsIgnoreCase("-"))
                sCategory = "";
            updateCategory(sCategory);
            
            m_checkPrivate.setChecked(false);
            // In a tablet sub-screen the intent extras are ignored, so the new contact starts
            // unchecked with no preset note or phone.
            if (!isTabletSubScreen() && intent != null)
            {
                m_checkPrivate.setChecked(intent.getBooleanExtra(INTENTEXTRA_PRIVATE, false));
                if (intent.hasExtra(INTENTEXTRA_NOTE))
                    m_editNote.setText(intent.getStringExtra(INTENTEXTRA_NOTE));
                // A phone number passed in goes only into the first phone slot.
                if (intent.getStringExtra(TransparentActivity.EXTRA_PHONE_NUMBER) != null)
                    m_editPhone[0].setText(intent.getStringExtra(TransparentActivity.EXTRA_PHONE_NUMBER));
            }
        }
    }
    
    protected static void setText(EditText edit, String sText)
    {
        // Null becomes an empty string, so a field never keeps old text when the column is
        // missing.
        edit.setText(sText == null ? "" : sText);
    }
    
    protected static String getText(EditText edit)
    {
        // Leading and trailing spaces are dropped from every field read through this helper.
        return edit.getText().toString().trim();
    }
    
    @Override
    protected void loadRecord()
    {
        super.loadRecord();
        
        try
        {
            Cursor cursor = null;
            Cursor cursorTemplate = null;
            
            // A new record (m_lRecordID -1) or a missing database shows the defaults of a new
            // contact instead of reading anything.
            if (m_lRecordID <= 0 || App.DB == null)
                cursorToUI(null);
            else
            {
                if (m_bIsTemplate)
                {
                    // A template-from ID of 0 means m_lRecordID is a template; otherwise it is the
                    // contact a new template is made from.
                    if (m_lTemplateFromID == 0)
                    {
                        cursorTemplate = App.DB.getTemplate(m_lRecordID);
                        if (cursorTemplate != null && cursorTemplate.moveToFirst())
                            cursor = App.DB.templateToContact(cursorTemplate);
                    }
                    else
                    {
                        Cursor cursorRecord = App.DB.getContact(m_lRecordID);
                        if (cursorRecord != null)
                        {
                            if (cursorRecord.moveToFirst())
                            {
                                ContentValues values = App.DB.contactToTemplate(ClSqlDatabase.cursorToContentValues(cursorRecord));
                                // The template's "data" JSON is turned back into values and then
                                // into a cursor with the contact fields, so cursorToUI can read it
                                // by column name like a contact.
                                values = ClSqlDatabase.JSONtoContentValues(values.getAsString("data"));
                                cursor = ClSqlDatabase.contentValuesToCursor(ClSqlDatabase.getFields(getRecordType()), values);
                            }
                            // Only cursorRecord is closed here; the cursor built from it is closed
                            // below with the others.
                            cursorRecord.close();
                        }
                    }
                }
                else
                    cursor = App.DB.getContact(m_lRecordID);
                
                if (cursor != null)
                {
                    // An id with no matching row leaves the form as it was.
                    if (cursor.moveToFirst())
                    {
                        cursorToUI(cursor);
                        
                        // The template name is filled only when editing a stored template, read
                        // from column 1 of the template cursor.
                        if (m_bIsTemplate && cursorTemplate != null)
                            ((EditText)findViewById(R.id.editTextTemplateName)).setText(cursorTemplate.getString(1));
                    }
                    cursor.close();
                }
                
                // The template cursor stays open until after cursorToUI, because the name above is
                // read from it.
                if (cursorTemplate != null)
                    cursorTemplate.close();
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "loadRecord()", e);
        }
    }
    
    /**
     * The contact's values from the screen. Labels are written only for phones and addresses that
     * are set, so empty slots keep what they had.
     */
    @Override
    protected ContentValues recordToContentValues()
    {
        ContentValues values = new ContentValues();
        
        try
        {
            String sFirst   = getText(m_editFirstName);
            String sMiddle  = getText(m_editMiddleName);
            String sLast    = getText(m_editLastName);
            String sCompany = getText(m_editCompany);
            // The note is saved untrimmed; only the hasNote test trims it.
            String sNote    = m_editNote.getText().toString();
            
            values.put("firstName",   sFirst);
            values.put("middleName",  sMiddle);
            values.put("lastName",    sLast);
            values.put("companyName", sCompany);
            values.put("jobTitle",    getText(m_editJobTitle));
            // The full name includes the prefix and suffix kept from the load, which the form has
            // no fields for.
            values.put("fullName",    CL_Tables.ClxContacts.createFullName(sFirst, sMiddle, sLast, m_sPrefix, m_sSuffix));
            values.put("displayText", CL_Tables.ClxContacts.createFileAs(sFirst, sMiddle, sLast, sCompany));
            values.put("notes",       sNote);
            // hasNote is 1 when the note has any non-space text and 2 otherwise.
            values.put("hasNote",     sNote.trim().length() > 0 ? 1 : 2);
            
            for (int i = 1; i <= 10; i++)
            {
                String sPhone = getText(m_editPhone[i - 1]);
                values.put(CL_Tables.ClxContacts.getPhoneValue(i), sPhone);
                // For example, a slot with phone "555 0100" writes its button's label id, while an
                // empty slot writes an empty value and no label.
                if (sPhone.length() > 0)
                    values.put(CL_Tables.ClxContacts.getPhoneLabel(i), getLabel(m_buttonPhoneLabel[i - 1]));
            }
            
            for (int i = 1; i <= 3; i++)
            {
                values.put(CL_Tables.ClxContacts.getEmailValue(i), getText(m_editEmail[i - 1]));
                values.put(CL_Tables.ClxContacts.getURLURL(i), getText(m_editWeb[i - 1]));
                
                // The address text is kept as shown; the dialog rewrites it from the parts
                LocationPickerDialog.LocationInfo info = m_cAddress[i - 1];
                String sAddress = getText(m_editAddress[i - 1]);
                // Each null address part is written as an empty string.
                values.put(CL_Tables.ClxContacts.getAddressStreetAddress(i), info.Street == null ? "" : info.Street);
                values.put(CL_Tables.ClxContacts.getAddressCity(i),          info.City == null ? "" : info.City);
                values.put(CL_Tables.ClxContacts.getAddressState(i),         info.State == null ? "" : info.State);
                values.put(CL_Tables.ClxContacts.getAddressZipCode(i),       info.Zip == null ? "" : info.Zip);
                values.put(CL_Tables.ClxContacts.getAddressCountry(i),       info.Country == null ? "" : info.Country);
                values.put(CL_Tables.ClxContacts.getAddressFreeFormAddress(i), sAddress);
                values.put(CL_Tables.ClxContacts.getAddressLatitude(i),      info.Latitude);
                values.put(CL_Tables.ClxContacts.getAddressLongitude(i),     info.Longitude);
                // An address label is written only when the slot's address text is not empty, like
                // the phone labels.
                if (sAddress.length() > 0)
                    values.put(CL_Tables.ClxContacts.getAddressLabel(i), getLabel(m_buttonAddressLabel[i - 1]));
            }
            
            // clxcategory gets the first category and multiCategory the normalized list.
            values.put("clxcategory",   CL_Tables.Categories.getFirstCategory(m_sCategories));
            values.put("multiCategory", CL_Tables.Categories.getNormalizedCategoryList(m_sCategories));
            values.put("private",       m_checkPrivate.isChecked() ? 1 : 0);
            // recordType 1 is the same value getRecordType returns.
            values.put("recordType",    1);
            // The modification time is stored in milliseconds since the epoch.
            values.put("modifiedHH",    System.currentTimeMillis());
        }
        catch (Exception e)
        {
            // Returning null makes saveRecord stop and return false.
            Log.e(TAG, "recordToContentValues()", e);
            return null;
        }
        
        return values;
    }
    
    /**
     * A contact with no name, company, phone, email or note is not added.
     */
    protected static boolean isEmptyContact(ContentValues values)
    {
        // fullName is built from the name fields, so any first, middle or last name counts through
        // it; web and address fields are not checked.
        String[] asFields = {"fullName", "companyName", "notes", "phoneValue1", "emailValue1"};
        
        for (String sField : asFields)
        {
            String sValue = values.getAsString(sField);
            // The first field with non-space text ends the check as not empty.
            if (sValue != null && sValue.trim().length() > 0)
                return false;
        }
        
        // Any of the ten phone slots with text makes the contact not empty.
        for (int i = 1; i <= 10; i++)
        {
            String sValue = values.getAsString(CL_Tables.ClxContacts.getPhoneValue(i));
            if (sValue != null && sValue.trim().length() > 0)
                return false;
        }
        
        // Any of the three email slots with text makes the contact not empty.
        for (int i = 1; i <= 3; i++)
        {
            String sValue = values.getAsString(CL_Tables.ClxContacts.getEmailValue(i));
            if (sValue != null && sValue.trim().length() > 0)
                return false;
        }
        
        return true;
    }
    
    @Override
    public boolean saveRecord()
    {
        super.saveRecord();
        
        // Returns false only with no database or no values; otherwise it returns true, even after
        // a logged exception.
        if (App.DB == null)
            return false;
        
        try
        {
            ContentValues values = recordToContentValues();
            if (values == null)
                return false;
            
            if (m_bIsTemplate)
            {
                ContentValues cvTemplate = App.DB.contactToTemplate(values);
                cvTemplate.put("name", ((EditText)findViewById(R.id.editTextTemplateName)).getText().toString());
                cvTemplate.put("modifiedHH", System.currentTimeMillis());
                
                // A template is kept when it has any content or a name, even if the contact fields
                // are all empty.
                if (isEmptyContact(values) == false || cvTemplate.getAsString("name").length() > 0)
                {
                    // Only a stored template (a positive id and no template-from id) is updated; a
                    // new template or one made from a contact is inserted, and m_lRecordID takes
                    // the new id.
                    if (m_lRecordID > 0 && m_lTemplateFromID == 0)
                        App.DB.updateTemplate(m_lRecordID, cvTemplate);
                    else
                        m_lRecordID = App.DB.insertTemplate(cvTemplate);
                }
            }
            else if (m_lRecordID > 0)
            {
                // An existing contact is written, and the change reported, only when
                // isContactChanged finds a difference from the stored row.
                if (App.DB.isContactChanged(values, m_lRecordID))
                {
                    Toast.makeText(getContext(), R.string.save_record, Toast.LENGTH_SHORT).show();
                    
                    App.DB.updateContact(m_lRecordID, values);
                    onUserChangedRecord(1, m_lRecordID);
                }
            }
            else if (isEmptyContact(values) == false)
            {
                Toast.makeText(getContext(), R.string.save_record, Toast.LENGTH_SHORT).show();
                
                long lRecordID = App.DB.insertContact(values);
                // A non-positive insert result leaves m_lRecordID unchanged and reports no added
                // record.
                if (lRecordID > 0)
                {
                    m_lRecordID = lRecordID;
                    onUserAddedRecord(1, m_lRecordID);
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "saveRecord()", e);
        }
        
        return true;
    }
    
    /**
     * The caller gets the saved contact's id, so a view showing the original switches to a copy.
     */
    @Override
    protected Intent getResultIntent()
    {
        // After an insert this is the new id; for a new contact that was not saved it stays -1.
        return new Intent().putExtra(INTENTEXTRA_ID, m_lRecordID);
    }
    
    @Override
    public void onCancel()
    {
        // The cancel code is set before finish and saveRecord is not called here.
        m_iResultCode = RESULT_CANCELED;
        finish();
    }
    
    @Override
    protected void onDelete()
    {
        super.onDelete();
        
        try
        {
            // A record that was never saved has no id, so only the result code and finish apply to
            // it.
            if (m_lRecordID > 0 && App.DB != null)
            {
                if (m_bIsTemplate)
                {
                    // A template being made from a contact is not in the template table yet, so
                    // nothing is deleted, but the screen still finishes as deleted.
                    if (m_lTemplateFromID == 0)
                        App.DB.deleteTemplate(m_lRecordID);
                }
                else
                {
                    App.DB.deleteContact(m_lRecordID);
                    onUserDeletedRecord(1, m_lRecordID);
                }
            }
            
            // RESULT_DELETED is set whenever no exception is thrown, whether or not a row was
            // removed.
            m_iResultCode = RESULT_DELETED;
            finish();
        }
        catch (Exception e)
        {
            Log.e(TAG, "onDelete()", e);
        }
    }
    
    @Override
    protected LocationPickerDialog.LocationInfo getLocationInfo(int iRequestCode)
    {
        // Request codes 1 to 3 map to slots 0 to 2; for example code 2 returns m_cAddress[1], and
        // any other code returns null.
        return (iRequestCode >= 1 && iRequestCode <= 3) ? m_cAddress[iRequestCode - 1] : null;
    }
    
    @Override
    public void onLocationResult(int iRequestCode, boolean bOK, LocationPickerDialog.LocationInfo info)
    {
        // A cancelled dialog, a null result or an unknown request code leaves the address
        // unchanged.
        if (bOK && info != null && iRequestCode >= 1 && iRequestCode <= 3)
        {
            m_cAddress[iRequestCode - 1] = info;
            // The shown text is rebuilt from the picked parts and replaces whatever was typed in
            // that slot.
            m_editAddress[iRequestCode - 1].setText(CL_Tables.ClxContacts.createFullAddress(info.Street, info.City, info.State, info.Zip, info.Country));
        }
    }
    
    @Override
    protected void onMarkPrivate()
    {
        // Only the box is checked; the flag is stored on the next save.
        m_checkPrivate.setChecked(true);
    }
    
    @Override
    protected void showTemplateViews(boolean bShow)
    {
        // GONE removes the template name row from the layout, rather than leaving an empty space.
        findViewById(R.id.linearLayoutTemplate).setVisibility(bShow ? View.VISIBLE : View.GONE);
    }
    
    @Override
    protected boolean useCardTheme()
    {
        // The card theme follows the app's interface setting.
        return App.useNewInterface(getContext());
    }
    
    @Override
    protected int getRecordType()
    {
        // The same record type recordToContentValues writes and loadRecord uses to choose the
        // template fields.
        return 1;
    }
    
    /**
     * The number formatted by the rules of the phone's country, or null for no number.
     */
    public static String formatPhone(String sPhone)
    {
        // Null or empty input returns null, not an empty string.
        if (sPhone == null || sPhone.length() == 0)
            return null;
        
        // The country comes from the default locale; for example an en_US locale passes "US".
        String sFormatted = PhoneNumberUtils.formatNumber(sPhone, Locale.getDefault().getCountry());
        
        // When formatNumber returns null, the input is returned unchanged.
        return sFormatted != null ? sFormatted : sPhone;
    }
}
