/*
 * Edits a single memo, or a memo-shaped template, whose Intent action decides whether an existing
 * record is loaded, a blank one is started, or shared text becomes a new note. onCreate sets
 * m_lRecordID and then initializeView, and each onResume after the first calls loadRecord, which
 * fills the screen through cursorToUI. saveRecord reads the widgets back through
 * recordToContentValues and then inserts or updates the memo, its attachments and linked contacts,
 * and notifies the sync code. The record ID, template flags and result code live in the base class
 * and steer every later step.
 */
package com.zaldanix.clusbsync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class MemoActivity extends BaseEditActivity implements View.OnKeyListener {

    private static final String  TAG = "MemoActivity";
    
    /**
     * Body text widget; cursorToUI writes it and recordToContentValues reads it back as the memo
     * part of the note.
     */
    EditText             mMemoEditText = null;
    AutoCompleteTextView mSubjectEditText = null;
    /**
     * Set to true by onKey on any key press.
     */
    Boolean    mIsDirty = false;
    private CheckBox     m_checkPrivate = null;
    
  public static final String ACTION_AUTO_SEND = "com.google.android.gm.action.AUTO_SEND";
  public static final String EXTRA_ACCOUNT    = "com.google.android.gm.extra.ACCOUNT";
    
    /**
     * True only when the activity was started by a send action, so cursorToUI titles the new note
     * with the note_to_self string and may read a shared stream.
     */
    private boolean m_bIsNoteToSelf = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        m_bUseSideMenu = false;
        
        // Result code RESULT_SAVED_INSTANCE tells onResume to skip loadRecord once, so a recreated activity keeps
        // its restored fields instead of reloading them from the database.
        if(savedInstanceState != null)
            m_iResultCode = RESULT_SAVED_INSTANCE;
        
        // Figure out which mode we should start in based on the Intent
        Intent intent = getIntent();
        String action = null;
        if(intent != null)
        	action = intent.getAction();

        // Check the URI
        if (action != null && Intent.ACTION_EDIT.equals(action)) {
            Uri uri = null;

            // Requested to edit: set that state
            if (intent != null) {
                uri = intent.getData();
            }
            if(uri != null) {
                String stringRecordID = uri.getLastPathSegment();
                // The last path segment is the numeric record ID, e.g. a data URI ending in /42
                // edits memo 42.
                m_lRecordID = Long.parseLong(stringRecordID);
            }
            
        } else if (action != null && Intent.ACTION_INSERT.equals(action)) {
            // Requested to insert: start a new record
            m_lRecordID = -1;
        } else if (action != null && (Intent.ACTION_SEND.equals(action) || action.equalsIgnoreCase(ACTION_AUTO_SEND))) {
            // Shared content: start a new note to self
            m_lRecordID = -1;
            m_bIsNoteToSelf = true;
        } else {
            // Unknown action, exit
            m_lRecordID = -2;
            // ID -2 marks an unrecognised start; the activity finishes before any layout is set.
            Log.e(TAG, "Unknown action, exiting");
            finish();
            return;
        }
        
        // Remove the window title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        initializeView();
    }
    
    @Override
    protected void initializeView() {
        super.initializeView();
        
        if(isTabletSubScreen() == false) {
	        if(App.useNewInterface(getContext()))
	        	setContentView(R.layout.memo_edit_newinterface);
	        else
	        	setContentView(R.layout.memo);
	        
	        // Template-only views are shown or hidden according to whether a template is being
	        // edited.
	        showTemplateViews(m_bIsTemplate);
        }

        // The base class uses this view ID as the parent of the edit fields.
        m_iViewParentID = R.id.LinearLayout01;
        
        // Add the title bar
        if(isTabletSubScreen() == false)
        	TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, TitleBarHelper.APPLICATION_MEMOS_EDIT);
        
        if(isSmallEditScreen())
        	Utility.changeEditText((ViewGroup) findViewById(R.id.LinearLayout01));
        
        mMemoEditText = (EditText) findViewById(R.id.memo_memo);
        mSubjectEditText = (AutoCompleteTextView) findViewById(R.id.memo_subject);
        m_checkPrivate = (CheckBox) findViewById(R.id.CheckBoxPrivate);
        initializeCategories(R.id.memo_category_entries, R.id.button_category_add, false);
        Utility.fixLargeEditText(mMemoEditText);
        initializeLinking(R.id.memo_linkinginfo_links, R.id.button_link_add, false);
        
        updateAllFonts((LinearLayout) findViewById(R.id.LinearLayout01));
        updateCardTheme((LinearLayout)findViewById(R.id.LinearLayout01), m_iThemeID);
        
        View contextViewOption = findViewById(m_iContextViewID);
        registerForContextMenu(contextViewOption);

        initContextMenu();

        // Put the focus at the end of the note field when requested
        if(m_focusField == FOCUS_NOTE) {
            // Posted rather than run directly, so it runs after the current pass and the caret
            // lands after the last character of the loaded text.
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    EditText editText = mMemoEditText;
                    int length = editText.getText().toString().length();
                    editText.requestFocus();
                    editText.setSelection(length);
                }
            });
        }
        
        // Subject autocomplete is on unless the autoComplete preference is set to something other
        // than its default of 1.
        if(App.getPrefLong("autoComplete", 1L) == 1L)
        	setupAutocomplete((AutoCompleteTextView)findViewById(R.id.memo_subject), AUTOCOMPLETE_FIELDID_SUBJECT_MEMO);   // Autocomplete the subject field
        
        AttachmentListControl attachmentListControl = ((AttachmentListControl)findViewById(R.id.attachmentListControl));
        attachmentListControl.setThemeID(m_iThemeID);
        // The control is themed before it is initialised.
        initializeAttachmentListControl((AttachmentListControl)findViewById(R.id.attachmentListControl));
        
        updateNoteFontSize(mMemoEditText);
        
        // Hide the fields not used by PlanPlus
        if(App.isPlanPlus(getContext())) {
            findViewById(R.id.linearLayoutCategory).setVisibility(View.GONE);
            findViewById(R.id.linearLayoutLinking).setVisibility(View.GONE);
            findViewById(R.id.attachmentListControl).setVisibility(View.GONE);
            findViewById(R.id.memo_subject_label).setVisibility(View.GONE);
            findViewById(R.id.memo_subject).setVisibility(View.GONE);
        }
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		try{
			// After the first resume the code is reset to RESULT_OK and the skip flag cleared, so every
			// later resume reloads the record.
			if(m_iResultCode != RESULT_SAVED_INSTANCE && m_bSkipLoad == false)
				loadRecord();
            m_iResultCode = RESULT_OK;
            m_bSkipLoad   = false;
		}
		catch(Exception e) {
			Log.e(TAG, "onResume()", e);
		}
	}
	
    @Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				mIsDirty = true;
			}
		return false;
	}
    
    /**********************************
     * Methods
     **********************************/
    
	/**********************************
	 * cursorToUi()
	 * @param Cursor cursor
	 * 
	 * Populate the record fields with
	 * data from the passed in Cursor.
	 **********************************/
	@Override
	protected void cursorToUI(Cursor cursor) {
		// Fixed column positions in the cursor given by App.DB.getMemo, by templateToMemo, or by
		// the cursor built in loadRecord when a memo is copied into a template; columns 6 to 8 are
		// not read.
		final int COL_ID = 0;
		final int COL_SUBJECT = 1;
		final int COL_APP_CATEGORY = 2;
		final int COL_NOTE = 3;
		final int COL_CATEGORY = 4;
		final int COL_PRIVATE = 5;
		final int COL_PLANPLUSNEWNOTE = 9;
		final int COL_MULTICONTACTIDS = 10;
		final int COL_MULTICONTACTNAMES = 11;
		
		Intent intent = getIntent();

	    String subject = null;
	    String memo = null;
	    String note = null;
	    
        if(cursor != null) {
        	// Column 9 holds the memo body kept apart from the subject, while column 3 holds the
        	// combined note.
        	memo    = cursor.getString(COL_PLANPLUSNEWNOTE);
        	subject = cursor.getString(COL_SUBJECT);
        	note    = cursor.getString(COL_NOTE);

            if(memo == null)
                memo = "";
            if(subject == null)
                subject = "";
            if(note == null)
                note = "";
            
            // Older records may hold only the combined note; a note with a line break is split so
            // that its leading part becomes the subject.
            if(memo.equals("") && note.contains("\n")) {
            	// Split the note into the subject and note fields
            	String[] tokens = CL_Tables.Memos.splitNoteField(note);
            	subject = tokens[0];
            	memo = tokens[1];
            }

            if(App.isPlanPlus(getContext())) {
                // An empty note is rebuilt from the subject, e.g. subject "Shop" gives note
                // "Shop".
                if(note.length() <= 0)
                    note = (subject.trim() + "\n\n" + note.trim()).trim();
                
                // If the note starts with the subject, two newlines and the subject again,
                // drop the leading subject; otherwise show the entire note
                String newSubject = (subject + "\n\n" + subject);
                // Example: subject "Shop" and note "Shop\n\nShop\nmilk" match at index 0, so memo
                // becomes note.substring(4).trim(), which is "Shop\nmilk".
                if(note.indexOf(newSubject) == 0)
                    memo = note.substring(subject.length()).trim();
                else
                    memo = note;
            }
            
	        if(mMemoEditText != null) {
	        	// The length filter is removed before setText so long stored text is not cut
	        	// short.
	        	removeLengthFilter(mMemoEditText);
	            mMemoEditText.setText(memo, TextView.BufferType.EDITABLE);
	        }
	        
	        if(mSubjectEditText != null)
	            mSubjectEditText.setText(subject, TextView.BufferType.EDITABLE);

	        // Set the category
			String category = cursor.getString(COL_CATEGORY);
			// Falls back to the application category column when the record has no category of its
			// own.
			if (category == null || category.length() == 0)
				category = cursor.getString(COL_APP_CATEGORY);

	        // Set the private checkbox
	        if(cursor.getLong(COL_PRIVATE) > 0)
	            m_checkPrivate.setChecked(true);
	        else
	        	m_checkPrivate.setChecked(false);
	        
	        addLinks(cursor.getString(COL_MULTICONTACTIDS),
	        		 cursor.getString(COL_MULTICONTACTNAMES));
	        
	    	updateCategory(category);
	    	
	    	AttachmentListControl attachmentListControl = ((AttachmentListControl)findViewById(R.id.attachmentListControl));
	    	attachmentListControl.clearAttachments();
	    	// Attachments are looked up by record type 4, the same value getRecordType returns,
	    	// and the record's ID from column 0.
	    	attachmentListControl.addAttachments(App.DB.getAttachmentInfos(4, cursor.getLong(COL_ID)));
	    	
	    	BaseActivity.updateAllFonts(attachmentListControl);
        }
        else {
            // It's a new record
        	// Check to see if we have a category sent in
        	String category = null;
        	// New record: the category comes from the Intent extra, else from the
        	// defaultCategoryMemo preference; "-" or null ends up as no category.
        	if(!isTabletSubScreen() && intent != null)
        		category = intent.getStringExtra("extraCategory");
        	if(category == null || category.length() == 0)
        		 category = App.getPrefStr("defaultCategoryMemo", "");
        	if(category == null || category.equalsIgnoreCase("-"))
        		category = "";

        	// Check to see if there are any links
        	if(intent != null) {
        		String multiContactIds = intent.getStringExtra("extraMultiContactIds");
        		String multiContactNames = intent.getStringExtra("extraMultiContactNames");
        		addLinks(multiContactIds, multiContactNames);
        	}
        	
        	updateCategory(category);
        	
        	if(intent != null) {
	        	if(intent.getBooleanExtra("extraPrivate", false))
	        		m_checkPrivate.setChecked(true);
	        	if(intent.hasExtra("extraNote"))
	        		mMemoEditText.setText(intent.getStringExtra("extraNote"));
	        	// Checked after extraNote, so shared EXTRA_TEXT replaces any extraNote text.
	        	if(intent.hasExtra(Intent.EXTRA_TEXT))
	        		mMemoEditText.setText(intent.getStringExtra(Intent.EXTRA_TEXT));
	        	if(m_bIsNoteToSelf == true) {
	        		mSubjectEditText.setText(getString(R.string.note_to_self));
	        		
	        		if(intent.hasExtra(Intent.EXTRA_STREAM)) {
	        			// Try to open the stream and stick the text in the edit box
	        			String stringUri = intent.getExtras().get(Intent.EXTRA_STREAM).toString();
	        			// When a stream is shared, its text replaces the body text set above; a
	        			// rejected or unreadable stream gives null.
	        			mMemoEditText.setText(getStringFromStream(stringUri));
	        		}
	        	}
        	}
        }
	}    

	/**
	 * loadRecord
	 *
	 * Read the memo record from the database using the
	 * record ID, display all the fields on the screen.
	 */
	@Override
	protected void loadRecord() {
		super.loadRecord();
		
		try {
			Cursor cursor = null;
			Cursor cursorTemplate = null;
			
			// A record ID of 0 or less, or no database, shows the new-record defaults.
			if(m_lRecordID <= 0 || App.DB == null)
				cursorToUI(null);
			else {
				if(m_bIsTemplate == true) {
					// m_lTemplateFromID of 0 means m_lRecordID names an existing template;
					// otherwise m_lRecordID names a memo that is copied into a new template.
					if(m_lTemplateFromID == 0) {
						cursorTemplate = App.DB.getTemplate(m_lRecordID);
						if(cursorTemplate != null && cursorTemplate.moveToFirst() == true)
							cursor = App.DB.templateToMemo(cursorTemplate);
					}
					else {
						// Copy from a record to a template
						Cursor cursorRecord = App.DB.getMemo(m_lRecordID);
						if(cursorRecord != null) {
							if(cursorRecord.moveToFirst() == true) {
								// The memo row is converted to template values, whose "data" JSON
								// is unpacked and rebuilt as a cursor with this record type's
								// fields, so cursorToUI can read it.
								ContentValues values = App.DB.memoToTemplate(ClSqlDatabase.cursorToContentValues(cursorRecord));
								values = ClSqlDatabase.JSONtoContentValues(values.getAsString("data"));								
								cursor = ClSqlDatabase.contentValuesToCursor(ClSqlDatabase.getFields(getRecordType()), values);
							}
							cursorRecord.close();
						}
					}
				}
				else
					cursor = App.DB.getMemo(m_lRecordID);
					
				// Do we have a cursor to display
				if(cursor != null) {
					if (cursor.moveToFirst() == true) {
						cursorToUI(cursor);
						
						if(m_bIsTemplate == true && cursorTemplate != null)
							((EditText)findViewById(R.id.editTextTemplateName)).setText(cursorTemplate.getString(1));
					}
					cursor.close();
				}
				
				// The template cursor stays open until after cursorToUI and the name read are
				// done.
				if(cursorTemplate != null) {
					cursorTemplate.close();
				}
				
			}
		} catch (Exception e) {
			Log.e(TAG, "loadRecord()", e);
		}
		
        // Runs even when loading failed, so mSubjectEditText must already be set up.
        if(m_lRecordID > 0)
            Log.d(TAG, "loadRecord() " + mSubjectEditText.getText());
        else
            Log.d(TAG, "loadRecord() [new record]");
	}
	
    /**********************************
	 * recordToContentValues()
     * @return ContentValues
     * 
     * Get the values from the UI and
     * return a Memo ContentValues.
     **********************************/
    @Override
    protected ContentValues recordToContentValues() {
        // Returned even if filling it throws, so a caller may get partial or empty values.
        ContentValues values = new ContentValues();

        try {
            String subject = mSubjectEditText.getText().toString();
            String memo    = mMemoEditText.getText().toString();
            StringBuilder note = new StringBuilder();

            if(App.isPlanPlus(getContext())) {
            	// Take the subject from the note and strip it off the note if the note starts with it
            	subject = PlanPlusSync.getMemoSubjectFromNote(memo);

            	if(subject != null && subject.length() > 0 && memo.startsWith(subject))
            		memo = memo.substring(subject.length());
            }
        	
            // The note actually contains the subject + "\n\n" + memo so handle it accordingly.
            if(subject == null)
            	subject = "";
            if(memo == null)
            	memo = "";
            String trimmedSubject = subject.trim();
            
            // Example: subject " Lunch " and memo "bring cake " give note "Lunch\n\nbring cake";
            // an empty memo gives note "Lunch". The subject and newnote values are stored
            // untrimmed.
            if(memo != null && memo.length() > 0)
            	note.append(trimmedSubject).append("\n\n").append(memo.trim());
            else
            	note.append(trimmedSubject);
            
        	long ll_private = 0;
        	if(m_checkPrivate.isChecked())
        		ll_private = 1;
        	
    		values.put("note", note.toString());
    		values.put("subject", subject);
    		values.put("newnote", memo);
    		// The first category goes to the single-category column and the normalised full list
    		// to multiCategory.
    		values.put("clxcategory", CL_Tables.Categories.getFirstCategory(m_sCategories));
    		values.put("multiCategory", CL_Tables.Categories.getNormalizedCategoryList(m_sCategories));
    		values.put("recordType", (short) 4);
    		// modifiedHH and sortTime take the current time separately, so they can differ by a
    		// few milliseconds.
    		values.put("modifiedHH", System.currentTimeMillis());
			values.put("private", ll_private);
			values.put("multiContactIds", getLinkIds());
			values.put("multiContactNames", getLinkNames());
			values.put("sortTime", System.currentTimeMillis());
        }
        catch(Exception e) {
            Log.e(TAG, "recordToContentValues()", e);
        }
        
        return values;
    }
	
    /**********************************
     * saveRecord()
     **********************************/
    @Override
    public boolean saveRecord()
    {
        super.saveRecord();
        
        // Without a database nothing is saved and false is returned; every other path returns
        // true, even when saving throws.
        if(App.DB == null)		
        	return false;
        
        try {
        	ContentValues values = recordToContentValues();
        	String memoNote = values.getAsString("note");
        	// The combined note is empty only when both subject and memo are empty after trimming,
        	// which recordToContentValues ensures.
        	boolean isNoteDirty = memoNote != null && memoNote.length() > 0;
        	        	
        	if(m_bIsTemplate == true) {
        		ContentValues contentValuesTemplate = App.DB.memoToTemplate(values);
        		contentValuesTemplate.put("name", ((EditText)findViewById(R.id.editTextTemplateName)).getText().toString());
        		contentValuesTemplate.put("modifiedHH", System.currentTimeMillis());
        		
        		// Save the template if there is a note or a name
        		if(isNoteDirty == true || contentValuesTemplate.getAsString("name").length() > 0) {
        			// An existing template is updated only when it was loaded by its own ID; a
        			// copy from a memo is always inserted as a new template.
        			if(m_lRecordID > 0 && m_lTemplateFromID == 0)
        				App.DB.updateTemplate(m_lRecordID, contentValuesTemplate);
        			else
        				m_lRecordID = App.DB.insertTemplate(contentValuesTemplate);
        		}
        	}
        	else {
        		AttachmentListControl attachmentListControl = ((AttachmentListControl)findViewById(R.id.attachmentListControl));

        		// If we already have an item in the database then do an update
	            if(m_lRecordID > 0) {
	            	// Attachments are written first, so that a change in attachments alone still
	            	// causes the memo update and sync notification below.
	            	boolean bAttachmentsChanged = App.DB.updateAttachmentsForRecord(4, 
	            																		m_lRecordID,
	            																		attachmentListControl.getAttachments());
	            	
	                // Did anything on this memo actually change?
	                if(App.DB.isMemoChanged(values, m_lRecordID) ||
	                   bAttachmentsChanged == true) {
	                    Toast.makeText(getContext(), R.string.save_record, Toast.LENGTH_SHORT).show();
	
	                    App.DB.updateMemo(m_lRecordID, values);
	                    updateLinkedContactsHasHistory();
	                    
	                    // Tell the sync code that the memo has changed
	                    onUserChangedRecord(4, m_lRecordID);
	                }
	            } else if(isNoteDirty == true){
	                Toast.makeText(getContext(), R.string.save_record, Toast.LENGTH_SHORT).show();
	
	                long lRecordID = App.DB.insertMemo(values);

	                // If the ID that we tried to save into is valid
	                if(lRecordID >= 0)  {
	                	m_lRecordID = lRecordID;
	                	App.DB.updateAttachmentsForRecord(4, m_lRecordID, attachmentListControl.getAttachments());
	                }
	                
	                updateLinkedContactsHasHistory();
	                
	                // Tell the sync code that the memo has been added
	                onUserAddedRecord(4, m_lRecordID);
	            }
        	}
        }catch(Exception e)
        {
            Log.e(TAG, "saveMemo failed", e);
        }

        return true;
    }
    
    @Override
    public void onCancel()
    {
        try
        {
            // The canceled result is set before finish so the caller sees it; temporary
            // attachments are then deleted, since nothing was saved.
            m_iResultCode = RESULT_CANCELED;
            
            AttachmentListControl attachmentListControl = ((AttachmentListControl)findViewById(R.id.attachmentListControl)); 
            attachmentListControl.deleteTemporaryAttachments();
            
            finish();
        }
        catch(Exception e)
        {
            Log.e(TAG, "onCancel failed", e);
        }
    }
    
    @Override
	protected void onDelete() {
    	super.onDelete();
    	
        try {
        	// A template copied from a memo (m_lTemplateFromID not 0) has no stored row yet, so
        	// only its memo-free case deletes anything.
        	if(m_lRecordID >= 0 && App.DB != null) {
        		if(m_bIsTemplate == true) {
        			if(m_lTemplateFromID == 0)
        				App.DB.deleteTemplate(m_lRecordID);
        		}
        		else {
        			App.DB.deleteMemo(m_lRecordID);
        			// Only memo deletions are reported to the sync code.
        			onUserDeletedRecord(4, m_lRecordID);
        		}
        	}
        	
            // The deleted result and finish apply even when no row existed.
            m_iResultCode = RESULT_DELETED;
            finish();
        }
        catch(Exception e) {
            Log.e(TAG, "onDelete failed", e);
        }
    }

	/**
	 * Reads the whole stream at the given URI as text; returns null when isPrivateUri rejects the
	 * URI, when the stream is null or when reading throws.
	 */
	protected String getStringFromStream(String stringUri) {
		String toReturn = null;
		
    	ContentResolver contentResolver = getContext().getContentResolver();
    	
        try {
	    	Uri uri = Uri.parse(stringUri);
	    	if(isPrivateUri(uri)) {
	    		Log.e(TAG, "getStringFromStream() rejected " + stringUri);
	    		return null;
	    	}
	    	InputStream inputStream = contentResolver.openInputStream(uri);
						
			if(inputStream != null) {
					toReturn = Utility.getStringFromInputStream(inputStream);
			}
        }
        catch(Exception e) {
        	Log.e(TAG, "getStringFromStream()", e);
        }
        
        return toReturn;
	}

	/**
	 * Returns true for a file or schemeless URI whose canonical path is the app's data directory
	 * or lies inside it, for one with no path, or for one whose path cannot be resolved. Also
	 * returns true for a content URI with no authority or one served by a provider in this
	 * package. Any other scheme, such as http, returns false.
	 */
	private boolean isPrivateUri(Uri uri) {
		String scheme = uri.getScheme();
		try {
			if(scheme == null || "file".equalsIgnoreCase(scheme)) {
				String path = uri.getPath();
				if(path == null)
					return true;
				// Canonical paths are compared, so "..", redundant separators and symbolic links
				// are resolved before the prefix check.
				String canonical = new File(path).getCanonicalPath();
				String dataDir = new File(getContext().getApplicationInfo().dataDir).getCanonicalPath();
				// The separator is appended to the prefix so that a sibling directory whose name
				// merely starts with the data directory name is not matched.
				return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
			}
			if("content".equalsIgnoreCase(scheme)) {
				String authority = uri.getAuthority();
				if(authority == null)
					return true;
				ProviderInfo info = getContext().getPackageManager().resolveContentProvider(authority, 0);
				return info != null && getContext().getPackageName().equals(info.packageName);
			}
		}
		catch(IOException e) {
			// A path that cannot be canonicalised counts as private.
			return true;
		}
		return false;
	}
	
    @Override
	protected void showTemplateViews(boolean bShow) {
		findViewById(R.id.linearLayoutTemplate).setVisibility((bShow?View.VISIBLE:View.GONE));
	}

    @Override
	protected boolean useCardTheme() {
    	// Card theming follows the same setting that picks the newer layout in initializeView.
    	return App.useNewInterface(getContext());
    }
    
    @Override
	public long getAddDate() { return(0); }

	@Override
	protected int getRecordType() {
		// Record type 4 is the one used for memo attachments and in sync notifications throughout
		// this class.
		return(4);
	}
}
