/*
 * Shows one memo read-only (subject, note, private flag, categories, links and attachments) and
 * lets the user swipe to the previous or next memo, edit, delete, email, copy or make a desktop
 * shortcut. onCreate takes the record ID from an ACTION_VIEW launch and builds the view. onResume
 * then builds the ID cursor used for swiping and calls loadRecord, which reads the memo's columns
 * by index. A private memo is not shown until the privacy password is valid: loadRecord opens an
 * unlock dialog, a verified password reloads the record, and a failed or canceled one closes the
 * screen.
 */
package com.zaldanix.clusbsync;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class MemoViewActivity extends BaseViewActivity
{
	private static final String TAG = "MemoViewActivity";
	/**
	 * These three views are looked up in initializeView and filled by loadRecord, so
	 * initializeView must run first; onDelete, onEmailMemo and onCreateShortcut read their current
	 * text.
	 */
	private TextView		m_textSubject = null;
	private TextView		m_textPrivate = null;
	private TextView		m_textNote = null;
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Assigned before super.onCreate so the value is already in place while the base class
		// sets itself up.
		m_cThemeClass = MemosListActivity.class;
		super.onCreate(savedInstanceState);
		
        Intent intent = getIntent();
        // Only an ACTION_VIEW launch sets m_uri and the record ID; other actions leave m_lRecordID
        // as the base class holds it.
        if(intent.getAction().equalsIgnoreCase(android.content.Intent.ACTION_VIEW))
        {
	        m_uri = intent.getData();
			m_lRecordID = getIDFromLaunchUri();
        }
        
		m_iContextMenuID = R.menu.memo_view_context;

		// The window feature must be requested before any content view is set, and setContentView
		// happens inside initializeView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	
		initializeView();

		// The view is built before this check, so a negative ID still finishes cleanly; an ID of 0
		// does not finish but loads nothing, because loadRecord needs a positive ID.
		if(m_lRecordID < 0)
			finish();
	}
	
	protected void initializeView()
	{
		super.initializeView();
		
		// On a tablet sub-screen no layout is set here, and the findViewById calls below rely on
		// the view hierarchy already present.
		if(isTabletSubScreen() == false)
		{
			this.setContentView(R.layout.memo_view);
			TitleBarHelper.addTitleBar(this, (LinearLayout)this.findViewById(R.id.LinearLayoutTitle), this, TitleBarHelper.APPLICATION_MEMOS_VIEW);
		}
		
		// A swipe one way loads the previous record and the other way the next, through the base
		// class's navigation methods.
		m_gestureDetector = new GestureDetector(getContext(), new GenericGestureListener(getContext(), new GenericGestureListener.GestureListener() 
		{
			@Override
			public void onPrevious() 
			{
				MemoViewActivity.this.onPreviousRecord();
			}
			
			@Override
			public void onNext() 
			{
				MemoViewActivity.this.onNextRecord();
			}
		}));
		
		m_textSubject = (TextView)this.findViewById(R.id.TextViewSubject);
		m_textNote = (TextView)this.findViewById(R.id.TextViewNote);
		m_textPrivate = (TextView)this.findViewById(R.id.TextViewPrivate);

		// The link mask comes from the noteLinks preference, default 7, cast to int.
		noteLinksToLinkify(m_textNote, (int)App.getPrefLong("noteLinks", 7L));

		initializeCategories(R.id.LinearLayoutCategoryList, 0, true);
		initializeLinking(R.id.LinearLayoutLinkingList, 0, true);
		
		AttachmentListControl attachmentList = (AttachmentListControl)this.findViewById(R.id.attachmentListControl);
		attachmentList.setThemeID(m_iThemeID);
        
        //Long click on the note area copies the note
        this.findViewById(R.id.LinearLayoutNote).setOnLongClickListener(new View.OnLongClickListener()
        {
			@Override
			public boolean onLongClick(View v) 
			{
				return MemoViewActivity.this.onLongClickNotes();
			}
        });

		// Context menus are registered on the parent, the note container, the note text and the
		// scroll view, so a long press on any of them can open the memo menu.
		initContextMenu();

		registerForContextMenu(findViewById(R.id.LinearLayoutMainParent));
		registerForContextMenu(findViewById(R.id.LinearLayoutNote));
		registerForContextMenu(m_textNote);
		registerForContextMenu(findViewById(R.id.ScrollView01));
		
		// The display size is loaded before changeAppearance and the font and theme updates that
		// follow.
		m_iDisplaySizeID = DejaLink.loadDisplaySize(this);
		changeAppearance((LinearLayout)findViewById(R.id.LinearLayoutMainParent), new int[] {R.id.LinearLayoutTitle});
        updateAllFonts((ViewGroup)findViewById(R.id.LinearLayoutMainParent));
        updateCardTheme((LinearLayout)findViewById(R.id.LinearLayoutMainParent), m_iThemeID);
        updateNoteFontSize(m_textNote);
	}

	@Override
	public boolean loadRecord(long recordID) 
	{
		// Stores the new ID first, because the no-argument loadRecord reads only m_lRecordID.
		m_lRecordID = recordID;
		
		return loadRecord();
	}

	@Override
	protected boolean loadRecord() 
	{
		boolean bLoaded = false;
		boolean bPrivacyPasswordNeeded = false;
		boolean bRet;
		
		Cursor c = null;
		try
		{
			// With no positive ID or no open database nothing is read, bLoaded stays false and
			// every field row is hidden below.
			if(m_lRecordID > 0 && App.DB != null)
			{
				c = App.DB.getMemo(m_lRecordID);
		
				if(c != null)
				{
					// Column 5 is read before bFound is tested; on an empty cursor that read
					// throws, and the catch block leaves the record unloaded.
					boolean bFound = c.moveToFirst();
			
					// Column 5 equal to 1 marks the memo private, and the password is then needed
					// unless the privacy password is still valid.
					if(c.getLong(5) == 1 && DejaLink.isPrivacyPasswordValid(true) == false)
						bPrivacyPasswordNeeded = true;
					else
						bPrivacyPasswordNeeded = false;
					
					if(bFound == true && bPrivacyPasswordNeeded == false)
					{
						//Populate View
						m_textSubject.setText(c.getString(1));
						
						m_textNote.setText(c.getString(9));
						// Linkify is applied again because the note text has just been replaced.
						noteLinksToLinkify(m_textNote, (int)App.getPrefLong("noteLinks", 7L));

						// Cleared so that a category string from a previously shown memo cannot
						// keep the category row visible below.
						m_sCategories = null;
						String sCategories = c.getString(4);
						
						// Column 4 is preferred; when it is null or empty, column 2 is used
						// instead.
						if(sCategories == null || sCategories.length() == 0)
							sCategories = c.getString(2);
				
						addCategories(sCategories);
						
						if(App.useNewInterface(getContext()) == true)
						{
							fillCategoryLineView((CategoryLineView)findViewById(R.id.categoryLineViewTitle), sCategories);
							findViewById(R.id.categoryLineViewTitle).setVisibility(View.VISIBLE);
						}
				
						if(c.getLong(5) == 1)
						{
						    // The card theme shows the field's own label, while the other layout
						    // shows "Yes" beside a separate caption.
						    if(useCardTheme() == true)
						        m_textPrivate.setText(getContext().getString(R.string.field_private));
						    else
						        m_textPrivate.setText(getContext().getString(R.string.Yes));
						}
						else
						    m_textPrivate.setText("");
						
						addLinks(c.getString(10), c.getString(11));
						
						//Attachments:
						AttachmentListControl attachmentList = (AttachmentListControl)this.findViewById(R.id.attachmentListControl);
						// Cleared first so that a reload, for example after editing, does not list
						// the attachments twice.
						attachmentList.clearAttachments();
						attachmentList.addAttachments(App.DB.getAttachmentInfos(4, m_lRecordID));
						
						if(attachmentList.getAttachments().size() == 0)
							findViewById(R.id.LinearLayoutAttachments).setVisibility(View.GONE);
						else
							findViewById(R.id.LinearLayoutAttachments).setVisibility(View.VISIBLE);

						BaseActivity.updateAllFonts(attachmentList);
						bLoaded = true;
					}
				}
			}
		}
		catch(Exception e) 
		{
			Log.e(TAG, "loadRecord()", e); 
			bLoaded = false;
		} 

		// The cursor is closed after both the normal and the exception path.
		if(c != null)
			c.close();

		setVisibility(m_textSubject, R.id.LinearLayoutSubject, !bLoaded);
		setVisibility(m_textNote, R.id.LinearLayoutNote, !bLoaded);
		setVisibility(m_textPrivate, R.id.LinearLayoutPrivate, !bLoaded);

		String sLinking = getLinkIds();
		// The linking row appears only for a loaded record with at least one link ID; the category
		// row below follows the same rule.
		if(sLinking == null || sLinking.length() == 0 || bLoaded == false)
			findViewById(R.id.LinearLayoutLinking).setVisibility(View.GONE);
		else
			findViewById(R.id.LinearLayoutLinking).setVisibility(View.VISIBLE);
		
		
		if(m_sCategories == null || m_sCategories.length() == 0 || bLoaded == false)
			findViewById(R.id.LinearLayoutCategory).setVisibility(View.GONE);
		else
			findViewById(R.id.LinearLayoutCategory).setVisibility(View.VISIBLE);
		
		if(m_bLaunchedFromSearch == true)
		{
			highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textNote);
			highlightSearch(getIntent().getStringExtra("extraSearchText"), m_textSubject);
		}
		
		// Nothing was displayed, but true is returned so callers treat the screen as handled while
		// the dialog is open. Unlock mode 0 asks for the password; any other value, including the
		// default -1, shows the privacy unlock dialog.
		if(bPrivacyPasswordNeeded == true)
		{
			long lPrivacyMode = App.getPrefLong(getContext(), "privacyUnlockMode", (long)-1);
			
			// Ask for privacy unlock according to the unlock mode
			m_bShowPrivateDialog = true;
			
			if(lPrivacyMode == 0)
				showDialog(DIALOG_PASSWORD_VERIFY);
			else
				showDialog(DIALOG_UNLOCK_PRIVACY);
			
			bRet = true;
		}
		else
			bRet = bLoaded;

		// A false result hides the attachments section even if a previous record had shown it.
		if(!bRet)
			findViewById(R.id.LinearLayoutAttachments).setVisibility(View.GONE);
		
		Log.d(TAG, "loadRecord() " + m_textSubject.getText());
		
		return bRet;
	}

	@Override
	protected void onResume() 
	{
		super.onResume();

		// The navigation cursor is built before the record loads, on every resume, so returning
		// from another screen also reloads the memo.
		setupNextPreviousCursor();
		loadRecord();
	}

	protected boolean onMenuItem(int iMenuID)
	{
		// The base class handles the item first; the email item is handled here and marked as
		// handled.
		boolean bHandled = super.onMenuItem(iMenuID);

		if(iMenuID == R.id.item_menu_email)
		{
			onEmailMemo();
			bHandled = true;
		}

		return bHandled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode)
		{
		// Request code EDIT_REQUEST matches the edit launch in onEdit(); the record reloads whatever the
		// result code.
		case EDIT_REQUEST:
			loadRecord();
			break;
		}
	}
	
	protected void onEdit()
	{
		super.onEdit();
		
    	Intent intent = new Intent(getContext(), MemoActivity.class);
    	// The edit screen gets the memo URI with this ID appended, and its result comes back under
    	// EDIT_REQUEST.
    	intent.setData(ContentUris.withAppendedId(CL_Tables.Memos.CONTENT_URI, m_lRecordID));
    	intent.setAction(Intent.ACTION_EDIT);
    	startActivityForResult(intent, EDIT_REQUEST);
	}
	
	protected void onDelete()
	{
		super.onDelete();
		
		// The confirmation names the memo by the subject text currently shown.
		String sSubject = m_textSubject.getText().toString();
		
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.Delete);
        builder.setMessage(Utility.getString(getString(R.string.confirm_delete_item), sSubject));
        builder.setNegativeButton(R.string.No, null);
        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() 
        {            
			public void onClick(DialogInterface dialog, int which) 
			{
	    		if(App.DB != null)
	    			App.DB.deleteMemo(m_lRecordID);
	    		
	    		// The delete notice and finish run even when the database is not open and nothing
	    		// was deleted.
	    		onUserDeletedRecord(4, m_lRecordID);
				finish();
			}
		});
        builder.show();    
	}
	
	protected void onPasswordVerified()
	{
		super.onPasswordVerified();
		
		// A verified password makes isPrivacyPasswordValid pass, so this reload now shows the
		// private memo.
		loadRecord();
	}

	protected void onPasswordFailed(String sPassword)
	{
		super.onPasswordFailed(sPassword);
		finish();
	}

	protected void onPasswordCanceled()
	{
		super.onPasswordCanceled();
		finish();
	}

	protected void onEmailMemo()
	{
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
    	String sMemoText = "";
    	
    	// The body is the subject, a newline, then the note; for example subject "Shopping" and
    	// note "milk" send "Shopping\nmilk". The mail subject is always the generic memos string.
    	sMemoText += m_textSubject.getText().toString() + "\n";
    	sMemoText += m_textNote.getText().toString();
    	
    	sendIntent.putExtra(Intent.EXTRA_TEXT, sMemoText);
    	sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.Memos));
    	sendIntent.setType("text/plain");
    	startActivity(sendIntent);
	}

	protected boolean setupNextPreviousCursor()
	{
		if(App.DB == null)
			return false;

		// The base class gets the first try; this method builds its own ID cursor only when that
		// try failed and no cursor exists yet.
		boolean bRet = super.setupNextPreviousCursor();
		
		ArrayList<Long> alIDs = new ArrayList<Long>();
		
		try
		{
			if(bRet == false && m_cCursorListIds == null)
			{
				if(m_bLaunchedFromSearch == true)
				{
					int iSearchType = App.DB.getSearchSelection();
					String sSearchText = getIntent().getStringExtra("extraSearchText");

					String [] sFields = {"_id", "private"};
					String [] sCategories = getIntent().getStringArrayExtra("extraCategoryFilters");
					// Only _id and private are fetched, with the same search text, search type,
					// language and category filters as the search that launched this screen.
					ClSqlDatabase.QueryInfo cQueryInfo = App.DB.getMemoSearchQuery(sFields, sSearchText, iSearchType, getLanguage(), sCategories);
					String [] sSearchFields = cQueryInfo.m_sFields;
					String sSearchSQL_Where = cQueryInfo.m_sSelection;
					String [] sSearchSQL_Params = cQueryInfo.m_sSelectionArgs;
					String sSortOrder = cQueryInfo.m_sSortOrder;
	
					m_cCursorListIds = App.DB.getMemos(sSearchFields, sSearchSQL_Where, sSearchSQL_Params, sSortOrder);
					if(m_cCursorListIds == null)
						return bRet;
						
					m_iIdPosition = 0;
					boolean bFound = m_cCursorListIds.moveToFirst();
					// Walks the results to find the shown memo; for IDs 12, 7, 30 and record 7 the
					// position ends at 1. If the memo is absent, the position ends equal to the
					// row count.
					while(bFound == true && m_cCursorListIds.getLong(0) != m_lRecordID)
					{
						m_iIdPosition++;
						bFound = m_cCursorListIds.moveToNext();
					}
					
					bRet = true;
				}
				else
				{
					// Outside search, the list screen's last query and selected row position must
					// both be set; otherwise no cursor is built and false is returned.
					if(MemosListActivity.m_cLastQueryInfo == null)
						return bRet;
					
					if(MemosListActivity.m_iCursorPosition < 0)
						return bRet;
					
					if(App.DB == null)
						return bRet;
					
					m_cCursorListIds = App.DB.getMemos(new String[] {"_id", "private"}, MemosListActivity.m_cLastQueryInfo.m_sSelection, MemosListActivity.m_cLastQueryInfo.m_sSelectionArgs, MemosListActivity.m_cLastQueryInfo.m_sSortOrder, MemosListActivity.m_cLastQueryInfo.m_bJoinCategory, null, MemosListActivity.m_cLastQueryInfo.m_bJoinContacts);
					if(m_cCursorListIds == null)
						return bRet;
						
					// The position is taken from the list screen and is not checked against
					// m_lRecordID.
					m_iIdPosition = MemosListActivity.m_iCursorPosition;
					m_cCursorListIds.moveToPosition(m_iIdPosition);
					bRet = true;
				}
			}
		}
		catch(Exception e) 
		{
			// An exception is only logged, and the method returns the result it had reached before
			// the exception.
			Log.e(TAG, "setupNextPreviousCursor()", e); 
		}
		

		return bRet;
	}
	
	//===========================================================================================
	//Method:		onCreateShortcut
	//Description: 	Adds a desktop shortcut for viewing, adding or editing a memo
	//===========================================================================================
	protected void onCreateShortcut(int iType)
    {
    	Bundle bundleExtras = new Bundle();
    	Uri uri = null;
		String sClass = null;
		String sAction = null;
		long lID = 0;
		
		// Type SHORTCUT_OPTION_VIEW views, SHORTCUT_OPTION_ADD adds a new memo with no ID, and SHORTCUT_OPTION_EDIT edits with focus field FOCUS_NOTE. Any other
		// type leaves class and action null.
		switch(iType)
		{
		case SHORTCUT_OPTION_VIEW:
			sClass = MemoViewActivity.class.getName();
			sAction = Intent.ACTION_VIEW;
	    	lID = m_lRecordID;
			break;
			
		case SHORTCUT_OPTION_ADD:
			sClass = MemoActivity.class.getName();
			sAction = Intent.ACTION_INSERT;
			break;
						
		case SHORTCUT_OPTION_EDIT:
			sClass = MemoActivity.class.getName();
			sAction = Intent.ACTION_EDIT;
	    	lID = m_lRecordID;
			bundleExtras.putInt("extraFocusField", BaseEditActivity.FOCUS_NOTE);
			break;
		}
				
		// The shortcut title uses the subject currently on screen, not a fresh read from the
		// database.
		String sSubject = m_textSubject.getText().toString();
		// An empty subject becomes the "unknown" string; for type SHORTCUT_OPTION_ADD the title is replaced by the
		// add-memo text anyway.
		if(sSubject == null || sSubject.length() == 0)
			sSubject = getString(R.string.unknown);
		
		String sTitle = sSubject;
		if(iType == SHORTCUT_OPTION_ADD)
			sTitle = getString(R.string.add_memo);
			
		uri = CL_Tables.Memos.CONTENT_URI;
		// With ID 0, as for type SHORTCUT_OPTION_ADD, the shortcut points at the bare memo table URI.
		if(lID > 0)
			uri = Uri.withAppendedPath(uri, Long.toString(lID));
		
    	Shortcuts.addDesktopShortcut(getContext(), sClass, sTitle, R.drawable.main_notepad, bundleExtras, uri, sAction);
    }
	
	protected void onCopy()
	{
		// Copies the database's text form of the memo; a null or empty result copies nothing.
		String sText = App.DB.memoToString(m_lRecordID);
		
		if(sText != null && sText.length() > 0)
			App.copyToClipboard(getContext(), sText);
	}
	
	@Override
	protected Class getEditViewClass()
	{
		return MemoActivity.class;
	}
	
	@Override
	protected Uri getUriForViewEditIntent(long lID)
	{
		// For example, ID 42 gives the memo content URI followed by "/42".
		return Uri.withAppendedPath(CL_Tables.Memos.CONTENT_URI, Long.toString(lID));
	}

	protected ArrayList<String> getTTSForRecord()
	{
		if(App.DB == null)
			return null;
		
		// Returns null when the database is not open.
		return App.DB.getTTSForMemo(m_lRecordID);
	}
	
	//===========================================================================================
	//Method:		getNote()
	//Description: 	Returns the note text shown on this screen.
	//===========================================================================================
    protected String getNote()
    {
    	return m_textNote.getText().toString();
    }
    
	//===========================================================================================
	//Method:		onLongClickNotes
	//Description: 	Called when notes field is long clicked.
	//===========================================================================================
    private boolean onLongClickNotes()
    {
    	// Returning true consumes the long press after the note is copied.
    	onCopyNote();
    	return true;
    }
    
    protected int getMenuId()
    {
    	return R.menu.memo_view;
    }

    protected int getRecordType()
    {
    	// The same value 4 is passed as the type for attachment lookup and for the deletion notice
    	// in this class.
    	return 4;
    }
}
