package com.zaldanix.clusbsync;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * List screen for value records. On tablets the chosen record shows in the right pane, which is
 * hidden otherwise.
 */
public class ValuesListActivityPlanPlus extends BaseListActivity implements FilterQueryProvider {
	private static final String TAG = "ValuesListActivityPlanPlus";
	/**
	 * Row last opened through onView on a non-tablet screen; -1 means none. It is static, so
	 * onCreate and onDestroy reset it.
	 */
	public static int m_iCursorPosition = -1;
	
	/**
	 * Projection for every cursor built here. The adapter's from-columns in setupCursorAndListView
	 * must be names in this list.
	 */
	protected static final String[] VALUE_FIELDS = new String[] {
		"_id",
		"name",
		"modifiedHH",
		"private"
	};

	// These fields must be in the same order as the string[] VALUE_FIELDS
	// so when I use the array index to display it gets the correct field
	protected static final int FIELD_ID = 0;
	protected static final int FIELD_NAME = 1;
	protected static final int FIELD_MODIFIED_HH = 2;
	protected static final int FIELD_PRIVATE = 3;
	
	public   static ClSqlDatabase.QueryInfo m_cLastQueryInfo = null;
	private  String mUserFilterStr = null;
	private  String mSortStr = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
       	m_iCursorPosition = -1;
       	
        // Take care of our tablet mode stuff
        if (isTabletMode()) {
        	createTabletModeActivities();
        }
        
		// Must run before initializeView calls setContentView, because Android rejects window
		// features requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Intent intent = getIntent();
		// Default to the value table when started without data.
		if(intent.getData() == null)
			intent.setData(Values.CONTENT_URI);

		// With an encrypted database a failed start still builds the view and asks for the
		// password. Any other failure closes the screen.
		if(!App.initialize(this)) {
			if(ClSqlDatabase.useEncryption(getContext())) {
				initializeView();
				verifyEncryptionPassword();
				
				return;
			}
			
			finish();
			
			Log.d(TAG, "DejaLink.initialize() failed, sdcard likely not available");
			DejaLink.toastMessage(getContext(), getContext().getString(R.string.sync_error_sdcard_not_available));
			return;
		}
		
		// Set the alternate context menu items
		m_iContextMenuID = R.menu.planning_list_context;		
		
		initializeView();
	}
	

	@Override
	protected int getEditLayoutId() {
		return(R.layout.value_edit);
	}
	
	@Override
	protected int getViewLayoutId() {
		return(R.layout.value_edit);
	}

	@Override
	protected int getMenuId() {
		return(R.menu.mainmenu);
	}

	@Override
	protected int getRecordType() {
		// Record type for this table, also passed along with deletions in onDelete.
		return(1011);
	}

	@Override
	public Cursor runQuery(CharSequence constraint) {
        // constraint must be non-null. The returned cursor is managed by the activity lifecycle.
        mUserFilterStr = constraint.toString();
		Cursor c = buildCursor();
		if(c != null)
			startManagingCursor(c);
		return(c);
	}
	
	protected void initializeView() {
		super.initializeView();
		
		setContentView(R.layout.base_list);
		TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 62);
		
		if (!this.isTabletMode()) {
			findViewById(R.id.LinearLayoutRight).setVisibility(View.GONE);			
		}
		
		// Setup the alternate context menu items if we are using them
		setupListItemContextMenu();
		getListView().setFastScrollEnabled(true);
		registerForContextMenu(findViewById(R.id.LinearLayoutLeft));
		
		setupCursorAndListView();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if(App.DB == null)
			return;
		
		// Recorded only while the database is open.
		App.setPrefStr("lastScreen", ValuesListActivityPlanPlus.class.getName());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return(onMenuItem(item.getItemId()));
	}

	protected boolean onView(int position, long id) {
		boolean bFound = super.onView(position, id);
		
		if (bFound) {
			if (isTabletMode()) {
				showTabletViewRecord(id);
			}
			else {
		        ValuesListActivityPlanPlus.m_iCursorPosition = position;
				Uri valueUri = ContentUris.withAppendedId(Values.CONTENT_URI, id);
				Intent intent = new Intent(this, ValuesEditActivityPlanPlus.class);
		        intent.setData(valueUri);
		        intent.setAction(Intent.ACTION_EDIT);
	
		        // Request codes are ACTIVITY_VIEWRECORD view, ACTIVITY_EDITRECORD edit and ACTIVITY_ADDRECORD insert. onActivityResult
		        // requeries after each of them.
		        startActivityForResult(intent, ACTIVITY_VIEWRECORD);
			}
		}
		
		return(bFound);
	}
	
	protected void onAdd() {
		super.onAdd();
		if (isTabletMode()) {
			showTabletEditRecord(0L);
		}
		else {
			Intent intent = new Intent(this, ValuesEditActivityPlanPlus.class);
			intent.setAction(Intent.ACTION_INSERT);
			startActivityForResult(intent, ACTIVITY_ADDRECORD);
		}
	}
	
	protected void onDelete(final long id) {
		super.onDelete(id);
		
		// Stays empty when the record cannot be read, so the prompt shows a blank name.
		String strCaption = "";
		
		Cursor c = Values.Instance.getRecord(id);
		if(c != null) {
			if(c.moveToFirst()) {
				strCaption = c.getString(FIELD_NAME);
			}
			c.close();
		}
		
		AlertDialog.Builder adb = new AlertDialog.Builder(ValuesListActivityPlanPlus.this);
	    adb.setTitle(R.string.Delete);
	    adb.setMessage(Utility.getString(getString(R.string.confirm_delete_item), strCaption));
	    adb.setNegativeButton(R.string.No, null);
	    adb.setPositiveButton(R.string.Yes, new AlertDialog.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int which) {
	    		Cursor           c = null;
	    		SimpleCursorAdapter a = (SimpleCursorAdapter)getListAdapter();
	    		c = a.getCursor();
	    		Values.Instance.deleteRecord(id);
	    		
	    		// Requery before picking the tablet record so the deleted row cannot be chosen.
	    		c.requery();
	    		a.notifyDataSetChanged();
	    		
	    		if (isTabletMode()) {
	    			// Take care of the Tablet stuff
	    			m_lViewRecordId = getFirstNonPrivateRecordId(c);
	    			showTabletViewRecord(m_lViewRecordId);
	    		}
	    		
			    // Notify other applications
			    onUserDeletedRecord(1011, id);	    		
	    	}
	    });
	    adb.show();
	}
	
	protected boolean onEdit(int position, long id, Bundle extras) {
		boolean bFound = super.onEdit(position, id, extras);
		
		if (bFound) {
			if (isTabletMode()) {
				// An id of 0 keeps the record already shown. If none is shown, nothing opens.
				if (id != 0) {
					m_lViewRecordId = id;
				}
				
				if (m_lViewRecordId != 0) {
					showTabletEditRecord(m_lViewRecordId, extras);
				}
			}
			else {
				Uri valueUri = ContentUris.withAppendedId(Values.CONTENT_URI, id);
				Intent intent = new Intent(this, ValuesEditActivityPlanPlus.class);
			
		        intent.setData(valueUri);
		        intent.setAction(Intent.ACTION_EDIT);
		        
		        // Just pass through this bundle
		        if (extras != null) {
		        	intent.putExtras(extras);
		        }
		        
		        startActivityForResult(intent, ACTIVITY_EDITRECORD);			
			}			
		}
		
		return (bFound);
	}
	
	protected void onOptions() {
		super.onOptions();

		// With alternate context items the options open as their own screen. Otherwise the context
		// menu registered on the left pane opens.
		if (m_arrayAlternateContextItems != null) {
			Intent intent = new Intent(getContext(), OptionsListActivity.class);
			startActivity(intent);
		}
		else {
			openContextMenu(findViewById(R.id.LinearLayoutLeft));				
		}
	}
	
	protected void refreshList(boolean bForceNewCursor) {
		SimpleCursorAdapter a = (SimpleCursorAdapter)getListAdapter();

		try {
			Cursor c = getCursor();
			
			// Replace the cursor when forced or when none exists; otherwise requery in place. Any
			// failure falls back to building a new cursor.
			if (bForceNewCursor==true || c==null) {
				if(c != null)
					c.close();
				Cursor c_ = buildCursor();
				if(c_ != null)
					a.changeCursor(c_);
			}
			else {
				c.requery();			
			}
		}
		catch(Exception ex) {
			Log.e(TAG, "refreshList()", ex);

			Cursor c = getCursor();
			if(c != null)
				c.close();
			Cursor c_ = buildCursor();
			if(c_ != null)
				a.changeCursor(c_);
		}
	}
	
	protected Cursor buildCursor()
	{
		// Sort by the stored sortOrder first, then by name with locale-aware collation.
		mSortStr = "sortOrder ASC, name COLLATE LOCALIZED ASC";
	
		Cursor e = null;
		boolean bIncludePrivateRecords = !m_bHidePrivate;
		
		// Determine if we are doing a search, we have to make sure the search string
		// is a size of 1 or greater otherwise all of our records will show up
		if (m_bMaskPrivate && mUserFilterStr!=null && mUserFilterStr.length()>0) {
			bIncludePrivateRecords = true;
		}
		
		if(App.DB != null) {
			e = Values.Instance.getRecords(VALUE_FIELDS, !bIncludePrivateRecords, mUserFilterStr, mSortStr);
			m_cLastQueryInfo = Values.Instance.m_cLastQueryInfo;
		}
		
		// Take care of the tablet view record id
		if (isTabletMode() && m_lViewRecordId==0 && e != null) {
			m_lViewRecordId = getFirstNonPrivateRecordId(e);
		}	

		if (m_cValueViewBinder!=null) {
			// Headers are reset on every rebuild so they follow the new cursor.
			m_cValueViewBinder.resetHeaders();
		}
		
		return(e);
	}

	protected ValueViewBinder m_cValueViewBinder = null;
	/**
	 * Returns false when there is no cursor or the position is out of range. Only a stored value
	 * of 1 counts as private.
	 */
	protected boolean isPrivate(int position) {
		Cursor c = ((SimpleCursorAdapter)getListAdapter()).getCursor();
		if(c != null && c.moveToPosition(position) == true)
			return(c.getLong(FIELD_PRIVATE) == 1 ? true : false);
		
		return(false);		
	}
	
	protected long getFirstNonPrivateRecordId() {
		// Get the cursor for this list
		Cursor c = ((SimpleCursorAdapter)getListAdapter()).getCursor();
		return getFirstNonPrivateRecordId(c);
	}
	
	/**
	 * cursor must be non-null and is left moved, so callers needing a position must set it again.
	 * Returns 0 when the cursor is empty or every row is private.
	 */
	protected long getFirstNonPrivateRecordId(Cursor cursor) {
		long lId = 0;
		
		// Take care of the tablet view record id
		// Move to the first non-private record		
		if (cursor.moveToFirst()) {
			// Get the private flag
			while (cursor.getInt(FIELD_PRIVATE)==1 && cursor.moveToNext()) {
				// Put in place for iteration
			}
			
			// Get the record Id, if the cursor is not after last
			if (cursor.isAfterLast()==false) {
				lId = cursor.getLong(FIELD_ID);
			}
		}
		
		return lId;
	}

	protected void setupCursorAndListView() {
		// Get the cursor and setup the adapter
		try
		{
			SimpleCursorAdapter a;
			Cursor              c  = null;
			
			if(App.DB != null) {
				c = buildCursor();
				// Take care of the Tablet stuff
				if (isTabletMode()) {
					if (m_cTabletActivity == null) {
						showTabletViewRecord(m_lViewRecordId);
					}
				}
			}
			// The adapter is created even while the database is closed, with a null cursor.
			a = new ValueCursorAdapter(this,
					R.layout.value_row,
					c,
					new String[] {"name", "modifiedHH", "private"},
					new int[] {R.id.textViewName, R.id.textViewDate, R.id.imageViewPrivate}
			);
			a.setViewBinder((SimpleCursorAdapter.ViewBinder)(m_cValueViewBinder = new ValueViewBinder(getContext())));
			// Filtering goes through runQuery, which rebuilds the cursor.
			a.setFilterQueryProvider(this);
			setListAdapter(a);
			
			// Setup the left/right swipe support
			setupRightLeftSwipeListener();				
			
			// Typing on the list starts a local search
			this.setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
		}
		catch(Exception ex) {
			Log.e(TAG, "setupCursorAndListView()", ex);
		}
	}
		
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
        // View and edit results may change a row, and an insert adds a row, so the cursor is
        // requeried before the list redraws.
        if (requestCode==ACTIVITY_VIEWRECORD || requestCode==ACTIVITY_EDITRECORD || requestCode==ACTIVITY_ADDRECORD) {
			// Make sure the header is refreshed
			m_cValueViewBinder.resetHeaders();

			// Make sure the cursor is refreshed
			Cursor c = getCursor();
    		if(c != null)
    			c.requery();
			notifyDataSetChanged();  
        }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		m_iCursorPosition = -1;
	}
	
	protected class ValueViewBinder implements SimpleCursorAdapter.ViewBinder {
		private ClxSimpleDateFormat m_dtFmtDate = null;
		private ClxSimpleDateFormat m_dtFmtTime = null;
		
		ValueViewBinder(Context context) {
			// Setup the date fields based on the preferences
			m_dtFmtDate = ClxSimpleDateFormat.getMediumDateFormat(context);
			m_dtFmtTime = ClxSimpleDateFormat.getTimeFormat(context);
		}
		
		public boolean setViewValue(View aView, Cursor aCursor, int aColumnIndex) {
			boolean bProcessed = false;
			
			// Column indexes match FIELD_* because the cursor uses VALUE_FIELDS. Returning false
			// for the name column lets the adapter set its text itself, unless it is masked.
			if (aColumnIndex==FIELD_MODIFIED_HH) {
				long lModifiedHH = aCursor.getLong(aColumnIndex);
				// Medium date and time in the user's formats, joined by one space.
				String strText = m_dtFmtDate.format(lModifiedHH) + " " + m_dtFmtTime.format(lModifiedHH);				
				((TextView) aView).setText(strText);
				bProcessed = true;
			}
			else if (aColumnIndex==FIELD_PRIVATE) {
				long lPrivate = aCursor.getLong(aColumnIndex);
				((ImageView) aView).setImageResource((lPrivate==0) ? R.drawable.lock_open : R.drawable.lock_locked_red);
				bProcessed = true;					
			}
			else if (aColumnIndex==FIELD_NAME && m_bMaskPrivate && aCursor.getInt(FIELD_PRIVATE)==1) {
				((TextView) aView).setText("*****");
				bProcessed = true;
			}
			
			return bProcessed;
		}
		
		protected void resetHeaders() {
		}
	}

	public static Intent getLaunchIntent(Context aContext) {
		return new Intent(aContext, ValuesListActivityPlanPlus.class);
	}

	public static final String getTTSForEntry(Context aContext, String aValue) {
		String strReturn = "";
		
		if (aValue != null) {
			// null becomes an empty string; other text is spoken unchanged.
			strReturn = aValue; // If we add any interpretation ability, this goes here
		}
		
		return strReturn;
	}

	@Override
	protected ArrayList<String> getTTSForList(int aPos, int aCount) {
		String
			strName = null;
		ArrayList<String> m_arrayCommands = null;
		
		if(App.DB == null)
			return(null);
		
		m_arrayCommands = new ArrayList<String>();
		
		Cursor cursor = buildCursor();
		if (cursor!=null) {
			boolean bNext = cursor.moveToPosition(aPos);
			while (bNext==true && aCount>0) {
				strName = cursor.getString(FIELD_NAME);				
				m_arrayCommands.add(getTTSForEntry(getContext(), strName));
				aCount--;
				bNext = cursor.moveToNext();
			}
			cursor.close();
		}

		return m_arrayCommands;
	}
	
	protected String getContextMenuSelectionName() {
		String strReturn = "";
		Cursor c = getCursor();

		// A negative position means no row is selected and gives an empty name.
		if (m_iContextRecordPosition>=0 && c!=null && c.moveToPosition(m_iContextRecordPosition)) {
			// Get their user pref as to what to display in the list
			strReturn = c.getString(FIELD_NAME);			

			// See if we are masking the display of private records
			if (m_bMaskPrivate && c.getInt(FIELD_PRIVATE)==1) {
				strReturn = "*****";
			}
		}
		
		return strReturn;
	}

	/********************************************************************
	 * @param lId The record Id
	********************************************************************/
	@Override
	protected String getNote(long lId) {
		String strNote = null;
		
		if (App.DB != null) {
			Cursor c = Values.Instance.getRecord(lId);
			if (c!=null) {
				if (c.moveToFirst()) {
					// Index 4 refers to the cursor from getRecord, not to VALUE_FIELDS, whose last
					// index is 3.
					strNote = c.getString(4);
				}
				c.close();
			}
		}
		
		return strNote;
	}	

	@Override
	protected int getVoiceCommandAppID() {
		return 5;
	}

	//********************************************************* Everything tablet mode related goes below this ********************************************************************************
	@Override
	protected void createTabletModeActivities() {
        m_cEditActivity = new ValuesEditActivityPlanPlus();
        updateTabletModeActivities();
	}
	
	/**
	 * Row adapter that applies the user's text styles and tags each row view with its cursor
	 * position.
	 */
	protected class ValueCursorAdapter extends SimpleCursorAdapter {
		protected int m_iStyle = 0;
		protected int m_iStyleSmall = 0;
		
		protected GestureDetector m_gestureDetector = null;
		
		protected int m_iPosition = -1;

		protected DisplayMetrics m_dm = null;
		//--------------------------------------------------------------------------------------- constructor -----------------------------------------------
		public ValueCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
			m_dm = App.getDisplayMetrics(context);
		}
		
		//----------------------------------------------------------------------------------------------------------------------------------------------------
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View v = super.newView(context, cursor, parent);
			
			// By setting the text size of the controls manually, our setting of the user style takes precidence over what
			// the theme set those controls text appearance to.
			TextView tv;
			tv = ((TextView)v.findViewById(R.id.textViewName)); tv.setTextAppearance(getContext(), getStyle());
			tv = ((TextView)v.findViewById(R.id.textViewDate)); tv.setTextAppearance(getContext(), getStyleSmall());
			
			// Runs after the styles are set, so the font update acts on the styled views.
			BaseActivity.updateAllFonts((ViewGroup)v);
			
			return(v);
		}
		
		//------------------------------------------------------------------------------------------------------------------ bindView --------------------
		//* @param aView     The view item for this row
		//* @param aContext  The context for this row
		//--------------------------------------------------------------------------------------------------------------------------------------------------
		@Override
		public void bindView(View aView, Context aContext, Cursor aCursor) {
			super.bindView(aView, aContext, aCursor);
			
			// Store the row position in the view tag
			aView.setTag(Integer.valueOf(aCursor.getPosition()));			
		}
	}
	//********************************************************* Everything tablet mode related goes above this ********************************************************************************
}
