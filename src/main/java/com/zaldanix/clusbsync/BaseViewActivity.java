package com.zaldanix.clusbsync;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * An abstract generic class for all view activities (contact view, phone call, etc.)
 */
public abstract class BaseViewActivity extends BaseActivity implements TitleBarHelper.TitleBar {
	public static final String TAG = "BaseViewActivity";

	protected static final int EDIT_REQUEST = 1;

	protected Uri		m_uri						= null;
	protected long		m_lRecordID					= 0;

	protected GestureDetector m_gestureDetector     = null;

    //Variables used for next/previous support
	protected Cursor    m_cCursorListIds			= null;
	/**
	 * Index of the current row in m_cCursorListIds, or -1 when there is none. The next/previous
	 * methods keep it in step with the cursor position and restore both together when a move
	 * fails.
	 */
	protected int       m_iIdPosition               = -1;

	public static final int SHORTCUT_OPTION_VIEW = 1;
	public static final int SHORTCUT_OPTION_ADD  = 2;
	public static final int SHORTCUT_OPTION_EDIT = 3;

	protected void setVisibility(TextView tv, LinearLayout ll, boolean bHide) {
		if((isFieldBlank(tv) == false) && (bHide == false))
			ll.setVisibility(LinearLayout.VISIBLE);
		else
			ll.setVisibility(LinearLayout.GONE);		
	}
	
	protected void setTextView (int iTextViewID, String sValue) {
		TextView tv = (TextView)findViewById(iTextViewID);
		
		tv.setText(sValue);
	}
	
	protected void setTextVisibility(int iTextViewID, int iLinearLayoutID, boolean bHide) {
		setVisibility((TextView)findViewById(iTextViewID), iLinearLayoutID, bHide);
	}

	protected void setVisibility(TextView tv, int iLinearLayoutID, boolean bHide) {
		View ll = findViewById(iLinearLayoutID);

		if((isFieldBlank(tv) == false) && (bHide == false))
			ll.setVisibility(LinearLayout.VISIBLE);
		else
			ll.setVisibility(LinearLayout.GONE);
	}

	protected void setVisibility(ImageView iv, LinearLayout ll, boolean bHide) {
		if((isFieldBlank(iv) == false) && (bHide == false))
			ll.setVisibility(LinearLayout.VISIBLE);
		else
			ll.setVisibility(LinearLayout.GONE);		
	}

	/**
	 * Only bHide decides here. The view's content is not checked, unlike the TextView and
	 * ImageView overloads.
	 */
	protected void setVisibility(View v, LinearLayout ll, boolean bHide) {
		if(bHide)
			ll.setVisibility(LinearLayout.GONE);
		else
			ll.setVisibility(LinearLayout.VISIBLE);
	}

	protected void setVisibility(View v, int iLinearLayoutID, boolean bHide) {
		View ll = findViewById(iLinearLayoutID);
		
		if(bHide)
			ll.setVisibility(LinearLayout.GONE);
		else
			ll.setVisibility(LinearLayout.VISIBLE);
	}
	
	protected void setVisibility(CheckBox cb, int iLinearLayoutID, boolean bHide) {
		View ll = findViewById(iLinearLayoutID);
		
		if(bHide)
			ll.setVisibility(LinearLayout.GONE);
		else
			ll.setVisibility(LinearLayout.VISIBLE);
	}

	/**
	 * Null text and text that is only whitespace both count as blank.
	 */
	protected boolean isFieldBlank(TextView textView) {
		String sValue = null;
		
		if(textView.getText() != null)
			sValue = textView.getText().toString().trim();
		
		if(sValue == null || (sValue.equals("")))
			return true;
		else
			return false;		
	}
	
	protected boolean isFieldBlank(ImageView iv) {
		if(iv == null || iv.getDrawable() == null)
			return true;
		else
			return false;
	}

	protected void onChangeDisplaySize(int iDisplaySizeID) {
		// Read before the super call, so the comparison uses the size that was in effect before
		// the change.
		int iOldDisplay = m_iDisplaySizeID;
		
		super.onChangeDisplaySize(iDisplaySizeID);
		if(iOldDisplay != iDisplaySizeID) {
			updateFontSize();
			loadRecord(); // force a reload of the record with the new text sizes
		}
	}

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(getMenuId(), menu);

        return true;
    }

    public boolean onMenuItemSelected(int iFeatureId, MenuItem item) {
    	super.onMenuItemSelected(iFeatureId, item);
    	// The super result is ignored. The return value comes only from onMenuItem.
    	return onMenuItem(item.getItemId());
    }

    protected int getMenuId() { return R.menu.base_view; }

    /** Show the Context Menu instead of using the View Menu */
    protected void onOptions() {
 		super.onOptions();
        // Falls back to LinearLayoutRoot for layouts without the main parent. If neither exists,
        // no menu opens.
        View rootView = findViewById(R.id.LinearLayoutMainParent);
        if(rootView == null)
        	rootView = findViewById(R.id.LinearLayoutRoot);
        
		if(rootView != null)
			openContextMenu(rootView);
    }

    /**
     * Return a new GestureDetector for capturing forward/back events
     */
    GestureDetector getGestureDetector() {
    	// Builds a new detector on each call. Swipe gestures map to onPreviousRecord and
    	// onNextRecord.
    	return new GestureDetector(getContext(), new GenericGestureListener(getContext(), new GenericGestureListener.GestureListener() {
			@Override
			public void onPrevious() { onPreviousRecord(); }
			@Override
			public void onNext() { onNextRecord(); }
		}));
    }

    /**
     * Override to set up m_cCursorListIds for flipping through records
     * using the onPreviousRecord() or onNextRecord() methods.
     */
    protected boolean setupNextPreviousCursor() {
    	return false;
    }
    
    /**
     * Called after m_lRecordID has been set to the id of the next/previous record
     * found in m_cCursorListIds.
     */
    protected void onNextPreviousFoundID() {
    }
    
    /**
     * Moves to the previous record in the cursor, obtains the _id column, and proceeds
     * to call loadRecord with that id.
     */
    protected void onPreviousRecord() {
    	// Starting position, kept so the index and the cursor can be put back if no showable
    	// record is found.
    	int iRecordCount = m_iIdPosition;
    	Log.d(TAG, "onPreviousRecord()");

    	try {
    		long lID = 0;
    		boolean bPrivate = false;
    		// Column 0 holds the record id and column 1 the private flag (1 = private). Nothing
    		// happens at position 0, since there is no earlier row.
    		if(m_iIdPosition > 0 && m_cCursorListIds != null && m_cCursorListIds.moveToPrevious()) {
    			lID = m_cCursorListIds.getLong(0);
    			bPrivate = (m_cCursorListIds.getLong(1) == 1);
    			m_iIdPosition--;

       			// If we hit a private record and we don't have the privacy password then keep trying until
    			// we find a non private address to show or the m_iIdPosition < 0.
    			while(bPrivate && DejaLink.isPrivacyPasswordValid(true) == false && m_iIdPosition >= 0) {
    				// Private rows are skipped only while the privacy password is not valid.
    				// Running off the start clears lID, so the restore branch runs.
    				if(m_cCursorListIds.moveToPrevious() == false) {
    					lID = 0;
    					break;
    				}
    				else {
    					lID = m_cCursorListIds.getLong(0);
    					bPrivate = (m_cCursorListIds.getLong(1) == 1);
    					m_iIdPosition--;
    				}
    			}
    			
    			// The loop can end on a private row at the first or last position, so this check
    			// is needed to avoid showing it.
    			if(bPrivate && DejaLink.isPrivacyPasswordValid(true) == false)
    				lID = 0;
    		}

    		// Ids are always positive here, so 0 means no record was found.
    		if(lID > 0) {
    			m_lRecordID = lID;
    			// Called before loadRecord so subclasses can update state for the new m_lRecordID
    			// before it is loaded.
    			onNextPreviousFoundID();
    			loadRecord();
    		}
    		else {
    			// Put the m_iIdPosition and cursor back to the location they were before looking for previous
    			m_iIdPosition = iRecordCount;
    			if(m_cCursorListIds != null)
    				m_cCursorListIds.moveToPosition(iRecordCount);
    		}
    	}
    	catch(Exception e) { Log.e(TAG, "onPreviousRecord()", e); }
    }
    
    /**
     * Moves to the next record in the cursor, obtains the _id column, and proceeds
     * to call loadRecord with that id.
     */
    protected void onNextRecord() {
    	int iRecordCount = m_iIdPosition;
    	Log.d(TAG, "onNextRecord()");
    	try {
    		long lID = 0;
    		boolean bPrivate = false;
    		// The index check stops at the last row. For example, with 5 rows and the index at 4,
    		// nothing moves.
    		if(m_cCursorListIds != null && m_iIdPosition + 1 < m_cCursorListIds.getCount() && m_cCursorListIds.moveToNext()) {
    			lID = m_cCursorListIds.getLong(0);
    			bPrivate = (m_cCursorListIds.getLong(1) == 1);
    			m_iIdPosition++;

    			// If we hit a private record and we don't have the privacy password then keep trying until
    			// we find a non private address to show or reach the end of the cursor.
    			while(bPrivate && DejaLink.isPrivacyPasswordValid(true) == false && m_iIdPosition + 1 < m_cCursorListIds.getCount()) {
    				if(m_cCursorListIds.moveToNext() == false) {
    					lID = 0;
    					break;
    				}
    				else {
    					lID = m_cCursorListIds.getLong(0);
    					bPrivate = (m_cCursorListIds.getLong(1) == 1);
    					m_iIdPosition++;
    				}
    			}
    			
    			// We still have a private record and we don't have the privacy password, give up...
    			if(bPrivate && DejaLink.isPrivacyPasswordValid(true) == false)
    				lID = 0;
    		}

    		if(lID > 0) {
    			m_lRecordID = lID;
    			onNextPreviousFoundID();
    			loadRecord();
    		}
    		else {
    			// Put the m_iIdPosition and cursor back to the location they were before looking for next
    			m_iIdPosition = iRecordCount;
    			if(m_cCursorListIds != null)
    				m_cCursorListIds.moveToPosition(iRecordCount);
    		}
    	}
    	catch(Exception e) { Log.e(TAG, "onNextRecord()", e); }
    }

    // Pass touch events to the gesture detector if available so that we can capture forward/back
    public boolean onTouchEvent(MotionEvent event) {
    	// This path passes the event to the detector only when the base class did not handle it.
    	boolean bResult = super.onTouchEvent(event);
    	
        // Be sure that the gesture detector is valid before attempting to access it
    	if(bResult == false && m_gestureDetector != null) {
    		bResult = m_gestureDetector.onTouchEvent(event);
    	}
		
		return bResult;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
    	// The gesture detector sees every event before the child views. An event it consumes never
    	// reaches them.
    	boolean bResult = false;
    	
    	// Give the gesture detector the first chance at the event
    	if(m_gestureDetector != null)
    		bResult = m_gestureDetector.onTouchEvent(event);
    	
    	if(!bResult)
    		bResult = super.dispatchTouchEvent(event);
        return bResult;
    }
    
    protected void onCreateShortcutPrompt() {
		ArrayList<GenericOptionList.GenericOption> alOptions = getShortcutOptions();
		GenericOptionList.GenericOption aoOptions[] = null;
		
		// When the list is null or empty, no dialog is shown.
		if(alOptions != null && alOptions.size() > 0)
			aoOptions = alOptions.toArray(new GenericOptionList.GenericOption[alOptions.size()]);
		
		if(aoOptions != null) {
		    showGenericSelection(aoOptions, null, false, new SelectionDlgCallback() {
				@Override
		    	public void onResult(ArrayList<Object> alResult, boolean[] abChecked, int iSelectedIndex) {
		    		// Only the first selection is used. Its m_lID is one of the SHORTCUT_OPTION_
		    		// values, narrowed to int.
		    		if(alResult != null && alResult.size() > 0)
		    			onCreateShortcut( (int)( (GenericOptionList.GenericOption) alResult.get(0)).m_lID);
		    	}
		    	public void onCancel() {
		    	}
		    });
		}
	}
    
    protected ArrayList<GenericOptionList.GenericOption> getShortcutOptions() {
    	ArrayList<GenericOptionList.GenericOption> alOption = new ArrayList<GenericOptionList.GenericOption>();
    	alOption.add(new GenericOptionList.GenericOption(SHORTCUT_OPTION_VIEW, getString(R.string.view_record), R.drawable.menu_show));
    	alOption.add(new GenericOptionList.GenericOption(SHORTCUT_OPTION_EDIT, getString(R.string.edit_record), R.drawable.menu_edit));
    	alOption.add(new GenericOptionList.GenericOption(SHORTCUT_OPTION_ADD,  getString(R.string.add_record),  R.drawable.menu_add));
    	return alOption;
    }
    
    protected void onCreateShortcut(int iCommand) {
    	
    }
    
    /**
     * @return The time that the current record was added or 0 if not found.
     */
    public long getAddDate() {
    	return 0;
    }
	
	protected Class getEditViewClass() {
		return null;
	}
	
	protected Uri getUriForViewEditIntent(long lRecordID) {
		return null;
	}
	
	protected void saveAsTemplate() {
		// Depends on subclasses returning the edit class and the URI for the current record id.
		Intent i = new Intent(getContext(), getEditViewClass());
		i.putExtra("extraIsTemplate", true);
		i.putExtra("extraCreateTemplateFromID", m_lRecordID);
		i.setAction(Intent.ACTION_EDIT);
		i.setData(getUriForViewEditIntent(m_lRecordID));
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}
	
	protected void onCreateTemplate() {
		saveAsTemplate();
	}
	
	@Override
    protected boolean onMenuItem(int iItemID) {
    	boolean bResult = super.onMenuItem(iItemID);
    	
    	switch(iItemID) {
    	case R.id.item_menu_createtemplate:
    		onCreateTemplate();
    		break;

    	case R.id.item_menu_tts_record:
    		onTTSRecord();
    		bResult = true;
    		break;
    		
    	case R.id.item_menu_copynote:
    		onCopyNote();
    		bResult = true;
    		break;
    		
    	case R.id.item_menu_copy:
    		onCopy();
    		bResult = true;
    		break;
    		
    	case R.id.item_menu_createshortcut:
    	// All shortcut menu ids lead to the same prompt.
    	case R.id.item_menu_createshortcut_calendar:
    	case R.id.item_menu_createshortcut_contact:
    	case R.id.item_menu_createshortcut_task:
    		onCreateShortcutPrompt();
    		bResult = true;
    		break;
    	}
    	
    	return bResult;    	
    }

	@Override
	protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo) {
		super.adjustContextMenu(menu, menuInfo);

        // The template and copy-note items are changed only once a record id has been set.
        if(m_lRecordID > 0) {
            MenuItem itemCreateTemplate = menu.findItem(R.id.item_menu_createtemplate);
            if(itemCreateTemplate != null)
            	itemCreateTemplate.setVisible(true);
           
            MenuItem itemCopyNote = menu.findItem(R.id.item_menu_copynote);
            if(itemCopyNote != null) 
            	itemCopyNote.setVisible(isNoteSet());
        }
	}

	/**
	 * Override this method to supply the text to be spoken for the current record
	 */
	protected ArrayList<String> getTTSForRecord() {
		return null;
	}
	
    /** 
     * Speaks the text of the current record using TTS and shows the TTS dialog.
     */
    protected void onTTSRecord() {
    	if(App.DB == null)
    		return;
    	
		Log.d(TAG, "onTTSRecord()");
	   	App.initializeTTS(getApplicationContext());
		if(App.m_cTTSHelper == null)
			return;

		ArrayList<String> alSpeech = getTTSForRecord();
		if(alSpeech != null) {
			// Any current speech is stopped before its text is replaced.
			if(App.m_cTTSHelper.isSpeaking())
				App.m_cTTSHelper.stop();
			App.m_cTTSHelper.setText(alSpeech);
			App.m_cTTSHelper.start();
			showTTSDialog();
		}
		else
			Log.d(TAG, "onTTSRecord() No record data, unable to perform TTS");
    }
    
    protected String getNote() {
    	return null;
    }
    
    protected boolean isNoteSet() {
    	String sNote = getNote();
    	if(sNote != null && sNote.length() > 0)
    		return true;
    	else
    		return false;
    }
    
    protected void onCopy() {
    	
    }
    
    protected void onCopyNote() {
    	String sNote = getNote();
    	if(sNote != null && sNote.length() > 0) {
	    	App.copyToClipboard(getContext(), sNote);
	    	DejaLink.toastMessage(getContext(), getString(R.string.note_copied));
    	}
    }

	@Override
    protected void onResume() {
		super.onResume();

        // TTS on launch runs only when the database is available. Otherwise the activity closes.
        if(App.isDBAvailable() == false)
            finish();
        else if(m_bLaunchTTSOnLaunch)
        	onTTSRecord();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The next/previous cursor is opened on resume and goes with the screen
		if(m_cCursorListIds != null) {
			m_cCursorListIds.close();
			m_cCursorListIds = null;
		}
	}

	@Override
	protected boolean useCardTheme() {
		return true;
	}
	
	/**
	* Returns the _id value taken from the last path segment of the launch URI.
	* 
	* @return -1 if no valid ID was found, otherwise the _id value
	*/
	protected long getIDFromLaunchUri() {
		// Stays -1 when there is no intent, no data URI, or a last segment that is not numeric. A
		// null segment also throws NumberFormatException. Example: a URI ending in "/42" gives 42.
		long lReturn = -1;
		
		Intent intent = getIntent();
		if(intent != null) {
			Uri uriIntent = intent.getData();
			if(uriIntent != null) {
				try {
					lReturn = Long.parseLong(uriIntent.getLastPathSegment());
				}
				catch(NumberFormatException e) {
					Log.e(TAG, "getIDFromLaunchUri()", e);
				}
			}
		}

		return lReturn;
	}
	
    protected abstract boolean loadRecord();
	public abstract boolean loadRecord( long lRecordID);
	
    protected void updateFontSize() {
        // A font size change rebuilds the whole view.
        initializeView();
    }
    
	@Override
	public boolean onTitleBar(int iItemID) {
		return false;
	}
}
