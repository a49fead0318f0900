/*
 * Shows the journal history records as a list that can be sorted, grouped, filtered by category
 * and masked for private rows, and lets the user view, add, edit, delete and recategorize them.
 * refreshList is the hub: buildCursor turns the saved sort, grouping and category-filter
 * preferences into one ORDER BY string and query, and the resulting cursor in m_cCursor backs a
 * HistoryAdapter. The adapter's binder formats each row and shows a group header only on the first
 * row of each group. Most later actions read rows back from m_cCursor by list position, write
 * changes through History, then call refreshList again. In tablet mode, records open in embedded
 * view and edit activities rather than in separate screens.
 */
package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

public class HistoryListActivity extends BaseListActivity {
	private static final String TAG = "HistoryListActivity";
	
	/**
	 * Binds history rows to the history_row layout, acting as its own ViewBinder so it can format
	 * or override each mapped column. It also records, per header text, the list position that
	 * first showed it.
	 */
	private class HistoryAdapter extends SimpleCursorAdapter implements SimpleCursorAdapter.ViewBinder {
		protected ClxSimpleDateFormat   mDateFormat             = ClxSimpleDateFormat.getDateFormat (HistoryListActivity.this);
		protected ClxSimpleDateFormat   mTimeFormat             = ClxSimpleDateFormat.getTimeFormat (HistoryListActivity.this);
		protected View.OnClickListener  m_cCategoryViewClick    = null;
    	/**
    	 * Maps each group header text to the position of the first row that displayed it;
    	 * refreshList clears it on every refresh because row positions can change.
    	 */
    	protected Hashtable<String, Integer> m_hashHeaders      = new Hashtable<String, Integer>();
    	protected DisplayMetrics m_dm                           = null;
		
	    public HistoryAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
	        super(context, layout, c, from, to);
	        
	        // One listener is shared by every row; it finds the row from the Integer tag that
	        // setViewValue puts on the clickable category area.
	        m_cCategoryViewClick = new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	int iPosition = (Integer)v.getTag();
	            	
	            	showCategoryAddEditDeleteDialog(iPosition);
	            }
        	};
        	
	        setViewBinder(this);
	        
	        m_dm = App.getDisplayMetrics(context);
	    }
	    
    	/**
    	 * Returns the header text for a row, or null when this row should have no header. For
    	 * example, with grouping by type and rows 0, 1 and 2 of types A, A and B: row 0 stores A→0
    	 * and shows A; row 1 finds A stored at 0 and returns null; row 2 stores B→2 and shows B.
    	 * Re-binding row 0 still shows A. This relies on buildCursor sorting by the grouping key
    	 * first, so equal headers are adjacent.
    	 */
    	public String getSectionHeader(int iPosition, String strType, String strCategories, Cursor cCursor) {
    		String strHeader = null;
    		
    		if(m_lGroupBy == 0) {
    			// No grouping
    		} else if(m_lGroupBy == 2) {
    			strHeader = strType;
    		} else if(m_lGroupBy == 1) { 
    			// With category grouping, a row with several categories is grouped under its first
    			// category only.
    			strHeader = CL_Tables.getFirstEntryInList(strCategories, ";");
    			if(strHeader == null || strHeader.length() == 0)
    				strHeader = getContext().getString(R.string.no_category);
    		} else if(m_lGroupBy == 3) {
    			// Use the joined contact names
				strHeader = cCursor.getString(COLUMN_JOINED_CONTACTS);
				if(strHeader == null || strHeader.length() == 0)
					strHeader = getContext().getString(R.string.no_contacts);
    		}
    		
    		if(strHeader != null) {
    			Integer hashResult = m_hashHeaders.get(strHeader);
    			if(hashResult == null) {
    				m_hashHeaders.put(strHeader, iPosition);
    			} else if(hashResult == iPosition) {
    				// Same row as the first occurrence of this header, keep it
    			} else {
    				strHeader = null;
    			}
    		}
    		
    		return strHeader;    		
    	}
    	
    	@Override
    	public View newView(Context context, Cursor cursor, ViewGroup parent) {
    		// Runs once per created row view, not once per bind, so styling, fonts, sizes and the
    		// click listener set here carry over when the view is recycled.
    		View v = super.newView(context, cursor, parent);
    		int iHeight = 0;
    		
    		((TextView)v.findViewById(R.id.section_header  )).setTextAppearance(getContext(), getStyle());
    		((TextView)v.findViewById(R.id.main_text       )).setTextAppearance(getContext(), getStyle());
			((TextView)v.findViewById(R.id.bottom_text     )).setTextAppearance(getContext(), getStyle());
    		((TextView)v.findViewById(R.id.bottom_text_right)).setTextAppearance(getContext(), getStyle());
    		((TextView)v.findViewById(R.id.corner_text     )).setTextAppearance(getContext(), getStyleSmall());
    		BaseActivity.updateAllFonts((ViewGroup)v);
    		
    		View vLines = v.findViewById(R.id.LinearLayoutLines);     
    		// Measuring with UNSPECIFIED gives the text lines' natural height, so the category
    		// colour strip and its tap area can match the row height.
    		vLines.measure(
    			View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED),
    			View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED)
    		);
    		iHeight = vLines.getMeasuredHeight();
    		if(iHeight > 0) {
    			View vClickableArea = v.findViewById(R.id.ViewCategoryClickable); 
    	    	ViewGroup.LayoutParams params = vClickableArea.getLayoutParams();
    	    	params.height = iHeight;
    			
    			if(App.useNewInterface(getContext())) {
	    			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)v.findViewById(R.id.CategoryLineViewCategory).getLayoutParams();
	    			lp.leftMargin = (int)(2 * m_dm.density);
    			} else {
    				// Don't need to adjust the size when using new interface
		    		params = v.findViewById(R.id.CategoryLineViewCategory).getLayoutParams();
		    		params.height = iHeight;
    			}
    		}
    		
    		// iHeight is reused from here on to hold a colour value, not a height.
    		if(m_iThemeID == R.style.CLTheme_White) {
				iHeight = getResources().getColor(R.color.list_second_line_themewhite);
			} else {
				iHeight = getResources().getColor(R.color.list_second_line_themeblack);
			}
    		((TextView)v.findViewById(R.id.bottom_text     )).setTextColor(iHeight);
    		((TextView)v.findViewById(R.id.bottom_text_right)).setTextColor(iHeight);
    		
    		View vClickableArea = v.findViewById(R.id.ViewCategoryClickable);
    		vClickableArea.setOnClickListener(m_cCategoryViewClick);
    		
    		return(v);
    	}
    	
    	protected void resetHeaders() {
    		if(m_hashHeaders != null)
    			m_hashHeaders.clear();
    	}
	    
        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        	// Returns true when this method has set the view itself, and false when
        	// SimpleCursorAdapter should bind the column with its default handling. The subject
        	// column is handled here only when it is masked.
        	int iPosition = cursor.getPosition();
        	TextView textView = null;
        	String strValue = "";
        	boolean bNoMoreFixes = false;
        	String[] pValue = null;
        	
        	bNoMoreFixes = false;
        	if(view instanceof TextView)
        		textView = (TextView)view;
        	
        	// The checkbox and section header are both mapped from "_id" in m_sFrom, so they are
        	// recognised by view id rather than by column index.
        	if(!bNoMoreFixes && view.getId() == R.id.checkBoxSelected) {
    			CheckBox checkBox = (CheckBox)view;
    			
    			if(isMultiSelectMode()) {
    				checkBox.setVisibility(View.VISIBLE);
    				checkBox.setChecked(isListItemSelected(cursor.getPosition()));
    			} else {
    				checkBox.setVisibility(View.GONE);
    			}
        		
        		bNoMoreFixes = true;
        	}
        	
        	if(!bNoMoreFixes && view.getId() == R.id.section_header) {
	    		int iBackground = getContext().getResources().getColor(R.color.groupby_header);
	    		int iForeground = Color.BLACK;
	    		
	    		if(App.useNewInterface(getContext()))
	    			iBackground = App.Colors.ColorGroupByBackground;
	    		// The header text is black or white, depending on whether the background colour is
	    		// light.
	    		if(ColorSettings.isColorLight(iBackground))
	        		iForeground = Color.BLACK;
	    		else
	    			iForeground = Color.WHITE;
	    		
	    		TextView text = (TextView)view;
	    		strValue = History.getType(getContext(), cursor.getInt(COLUMN_TYPE));
	    		String strHeader = getSectionHeader(iPosition, strValue, cursor.getString(COLUMN_MULTICATEGORY), cursor );
	    		if(strHeader != null) {
	    			view.setVisibility(View.VISIBLE);
	        		text.setText(strHeader);
	        		text.setBackgroundColor(iBackground);
	        		text.setTextColor(iForeground);
	        		((View)view.getParent()).setVisibility(View.VISIBLE);
	        		((View)view.getParent()).setBackgroundColor(iBackground);
	    		} else {
	    			view.setVisibility(View.GONE);
	    			((View)view.getParent()).setVisibility(View.GONE);
	    		}
	    		
	    		bNoMoreFixes = true;
	    	}
        	
        	// When masking is on, a private row shows "*****" for its type, subject and timestamp.
        	if(!bNoMoreFixes && m_bMaskPrivate && (columnIndex == COLUMN_TYPE || columnIndex == COLUMN_SUBJECT || columnIndex == COLUMN_TIMESTAMP)) {
        		if(cursor.getLong(COLUMN_PRIVATE) == 1) {
        			textView.setText("*****");
        			bNoMoreFixes = true;
        		} else if(m_lGroupBy == 2) {
        			if(columnIndex == COLUMN_TIMESTAMP) {
	        	    	textView.setText("");
	        	    	bNoMoreFixes = true;
        			}
        		}
        	}
        	
        	if(!bNoMoreFixes && columnIndex == COLUMN_TYPE) {
        		textView.setText(History.getType(getContext(), (int)cursor.getLong(columnIndex)));
        		bNoMoreFixes = true;
        	}
        	
        	if(!bNoMoreFixes && columnIndex == COLUMN_TIMESTAMP) {
        		long lDate = cursor.getLong(columnIndex);
        		
        		// A timestamp of 0 means no date and shows as an empty string.
        		if(lDate != 0)
        			textView.setText(mDateFormat.format(lDate) + " " + mTimeFormat.format(lDate));
        		else
        			textView.setText("");
        			
        		bNoMoreFixes = true;
        	}
        	
        	if(!bNoMoreFixes && columnIndex == COLUMN_MULTICATEGORY) {
        		CategoryLineView cView = (CategoryLineView)view;
        		pValue = CL_Tables.Categories.categoriesToArray(cursor.getString(columnIndex));
        		
        		cView.clearColors();
        		// A row with no categories still gets one colour, the one returned for the empty
        		// category name.
        		if(pValue != null && pValue.length > 0) {
        			int i = 0;
        			for(i = 0; i < pValue.length; i++) {
        				String strCategory = pValue[i];
        				int iColor = getCategoryColor(strCategory);
        				
        				cView.addColor(iColor);
        			}
        		} else {
        			cView.addColor(getCategoryColor(""));
        		}
        		
        		View vClickableArea = ((View)view.getParent()).findViewById(R.id.ViewCategoryClickable);
        		vClickableArea.setOnClickListener(m_cCategoryViewClick);
        		// The position tag is refreshed on every bind because recycled views move between
        		// rows; the click listener reads it.
        		vClickableArea.setTag(Integer.valueOf(cursor.getPosition()));
        		
        	  	bNoMoreFixes = true;
        	}
        	
        	if(!bNoMoreFixes && columnIndex == COLUMN_CONTACTNAMES) {
        		strValue = cursor.getString(columnIndex);
        		
        		if(strValue != null && strValue.length() != 0)
        			strValue = CL_Tables.getFirstEntryInList(strValue);
        		else
        			strValue = "";
        		
        		((TextView)view).setText(strValue);
        		
        	  	bNoMoreFixes = true;
        	}
        	
            return bNoMoreFixes;
        }
        
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
        	super.bindView(view, context, cursor);
        	
        	// Tags the whole row view with its cursor position.
        	view.setTag(Integer.valueOf(cursor.getPosition()));
        }
	}

	/**
	 * Request codes for startActivityForResult; onActivityResult refreshes the list for either
	 * code.
	 */
	protected static final int TO_FINAL_VIEW        = 12000;
    protected static final int TO_FINAL_EDIT        = 12001;
    
    /**
     * The COLUMN_* indices below are positions in this array and must stay in step with it, since
     * the cursor columns are read by index.
     */
    protected String[] m_sFields       = new String[] { "_id", "subject", "multiCategory", "type", "private", "timeStamp", "contactIds", "contactNames" };
    protected int COLUMN_ID                = 0;
    protected int COLUMN_SUBJECT           = 1;
    protected int COLUMN_MULTICATEGORY     = 2;
    protected int COLUMN_TYPE              = 3;
    protected int COLUMN_PRIVATE           = 4;
    protected int COLUMN_TIMESTAMP         = 5;
    protected int COLUMN_CONTACTIDS        = 6;
    protected int COLUMN_CONTACTNAMES      = 7;
    protected int COLUMN_JOINED_CONTACTS   = m_sFields.length;
    protected Cursor m_cCursor             = null;
    private String m_sSortBy;
    
    /**
     * Parallel to m_iTo: element i of m_sFrom binds to view id i of m_iTo.
     */
    protected String[] m_sFrom = new String[] { "subject", "multiCategory", "type", "timeStamp", "_id", "contactNames", "_id" };   // KEEP THIS SYNCHRONIZED WITH layout/history_row.xml ELEMENTS
    protected int[] m_iTo             = new int[] { R.id.bottom_text, R.id.CategoryLineViewCategory, R.id.main_text, R.id.corner_text, R.id.section_header, R.id.bottom_text_right, R.id.checkBoxSelected };

    public static ClSqlDatabase.QueryInfo m_cLastQueryInfo = null;
    
    @Override
    protected int getEditLayoutId() {
    	// Chooses the edit layout to match the interface style that App.useNewInterface reports.
    	if(App.useNewInterface(getContext()))
    		return(R.layout.history_edit_newinterface);
    	else
    		return(R.layout.history_edit);
    }
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// When App.initialize fails, the method returns early. With encryption, the view is built
		// and the password is requested; otherwise the activity closes.
		if(!App.initialize(this)) {
			if(ClSqlDatabase.useEncryption(getContext())) {
				initializeView();
				verifyEncryptionPassword();
			} else {
				finish();
			}
			return;
		}
		
		if(isTabletMode())
			createTabletModeActivities();
		
		m_iContextMenuID = R.menu.history_list_context;
		// The grouping must be loaded before initializeView, because initializeView calls
		// refreshList, which builds the query from m_lGroupBy.
		m_lGroupBy       = App.getPrefLong("groupByHistory", 0L);
		
        initializeView();
        
        setupCategoryFilterButton(R.id.LinearLayoutCategory, getCategoryFilter());
        
		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
	}

	@Override
	protected void initializeView() {
		super.initializeView();
		
		setContentView(R.layout.base_list);
		
		TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, TitleBarHelper.APPLICATION_HISTORY);
		
		if(!isTabletMode()) {
			// Hide the right frame if not in tablet mode
			findViewById(R.id.LinearLayoutRight).setVisibility(View.GONE);
		}
		
		getListView().setFastScrollEnabled(true);
		
        m_spScheme = (Spinner)findViewById(R.id.SpinnerScheme);
        
        m_spGroupBy = (Spinner)findViewById(R.id.SpinnerGroupBy); 
        
        m_spSortBy = (Spinner)findViewById(R.id.SpinnerSortBy);
        
        initContextMenu();
        
		Utility.SpinnerItem[] pItems = getSortByItems();
		Utility.fillSpinner(m_spSortBy, this, pItems);
		String strSortBy = App.getPrefStr("historyPrimarySort", "timeStamp");
		// The saved sort is selected before the listener is attached. The listener acts only when
		// the selection differs from the saved preference, so the first selection callback does
		// not rebuild the cursor.
		Utility.SetSpinnerItemString(m_spSortBy, strSortBy);
		m_spSortBy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView<?> parent, View v, int iPosition, long iID) {
		    	String strSortBy = ((Utility.SpinnerItem)(m_spSortBy.getSelectedItem())).m_sId;
		    	String strPrefSortBy = App.getPrefStr("historyPrimarySort", "timeStamp");
		    	
		    	if(!strSortBy.equals(strPrefSortBy)) {
			    	App.setPrefStr("historyPrimarySort", strSortBy);
			    	refreshList(true);
		    	}
		    }

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		setupListItemContextMenu();
		
		// Registering the list area for a context menu lets onOptions open it; adjustContextMenu
		// hides row actions when no row is attached.
		registerForContextMenu(findViewById(R.id.LinearLayoutLeft));
		
		initializeCategoryInfoArray();
		
		if(App.DB != null && isTabletMode() && m_cTabletActivity == null) {
			showTabletViewRecord(m_lViewRecordId);
		}
		
	    refreshList(false);
	    
	    setupRightLeftSwipeListener();
	    
		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
		
		if(App.DB != null)
			m_hashCategoryInfo = App.DB.getCategoryListMap();
	}
	
	@Override
	protected void refreshList(boolean bForceRebuildCursor) {
		boolean bRebuiltCursor = false;
		String strPrimarySort = App.getPrefStr("historyPrimarySort", "timeStamp");
		
		m_sSortBy = strPrimarySort;
		// Only the date sort is descending, newest first; "subject" stays ascending.
		if(m_sSortBy != null && m_sSortBy.equals("timeStamp"))
        	m_sSortBy += " DESC";
		if(App.DB != null) {
			// Without a forced rebuild the existing cursor is requeried and the adapter is kept;
			// its header map is cleared below, as rows may have moved.
			if((!bForceRebuildCursor) && m_cCursor != null) {
				m_cCursor.requery();
				bRebuiltCursor = false;
			} else {
				if(m_cCursor != null) {
					m_cCursor.close();
					m_cCursor = null;
				}
				
    	        m_cCursor = buildCursor();
    	        bRebuiltCursor = true;
			}
		}
        
        HistoryAdapter adapter = ((HistoryAdapter)getListAdapter());
        // A new cursor needs a new adapter, because the adapter was constructed around the old
        // one.
        if(bRebuiltCursor || adapter == null) {
	        adapter = new HistoryAdapter(this, R.layout.history_row, m_cCursor, m_sFrom, m_iTo);
	        setListAdapter(adapter);
        }
        // Headers are cleared before notifying so that getSectionHeader recomputes first-row
        // positions against the current data.
        adapter.resetHeaders();
        adapter.notifyDataSetChanged();
        
        if(isTabletMode()) {
        	showTabletViewRecord(m_lViewRecordId);
        }
	}
	
	/**
	 * Returns the history cursor, or null if App.DB is null or the query throws; the exception is
	 * only logged. Sort examples: no grouping with sort "subject" gives "subject, timeStamp DESC".
	 * Grouping by type with "timeStamp DESC" gives "type, timeStamp DESC". Grouping by category
	 * with "subject" gives the two category keys, then "subject, timeStamp DESC".
	 */
	protected Cursor buildCursor() {
		Cursor cFields          = null;
    	String strSort          = null;
    	String strSecondarySort = null;
    	String strLimit         = null;
    	boolean bGroupByCategory = false;
    	boolean bGroupByContacts = false;
    	
    	try {
    		Log.d(TAG, "buildCursor() START");
    		
			if(App.DB != null) {
		    	// A null category filter becomes "*".
		    	strLimit = getCategoryFilter();
		    	if(strLimit == null)
		    		strLimit = "*";
		    	
		    	if(m_lGroupBy == 2) {
		    		strSort = "type";
		    	} else if(m_lGroupBy == 1) {
		    		strSort = "categories.specialCode DESC, categories.clxcategory COLLATE LOCALIZED";
		    		bGroupByCategory = true;
		    	} else if(m_lGroupBy == 3) {
		    		strSort = "contacts.fullName COLLATE LOCALIZED, type, subject";
		    		bGroupByContacts = true;
		    	} else {
		    		if(m_sSortBy == null || m_sSortBy.indexOf("timeStamp") < 0) {
		    			strSecondarySort = "timeStamp DESC";
		    		}
		    	}
		    	
		    	// Always secondary sort on timestamp unless we are already sorting by timestamp
		    	if(m_sSortBy != null && m_sSortBy.length() > 0) {
		    		if(strSort == null || strSort.length() == 0)
		    			strSort = m_sSortBy;
		    		else
		    			strSort += ", " + m_sSortBy;
		    		
		    		if(strSecondarySort != null && strSecondarySort.length() > 0)
		    			strSort += ", " + strSecondarySort;
		    		
		    		if(strSort != null && !strSort.contains("timeStamp")) {
		    			if(strSort.length() > 0)
			    			strSort += ", ";
		    			strSort += "timeStamp DESC";
		    		}
		    	}
		    	
		    	cFields = History.getHistory(m_sFields, null, strLimit, strSort, !m_bHidePrivate, bGroupByCategory, bGroupByContacts);
			}
		} catch (Exception e) {
			Log.e(TAG, "buildCursor()", e);
		}
		
		// In tablet mode with no record chosen, the first row's _id is used so the right pane has
		// something to show.
		if(isTabletMode() && m_lViewRecordId <= 0) {
			m_lViewRecordId = getFirstNonPrivateRecordId(cFields);
		}
		
		Log.d(TAG, "buildCursor() END");
		
		return(cFields);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
    	// Stores this screen's class name as the last screen used.
    	App.setPrefStr("lastScreen", HistoryListActivity.class.getName());
	}
	
	@Override
	protected void onOptions() {
		super.onOptions();
		
		// Opens the journal options screen when alternate context items exist; otherwise the
		// options menu is the context menu registered on the list area.
		if(m_arrayAlternateContextItems != null) {
			Intent newActivity = new Intent(getContext(), JournalOptionsActivity.class);
			startActivity(newActivity);
			
		} else
			openContextMenu(findViewById(R.id.LinearLayoutLeft));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem aItem) {
		super.onOptionsItemSelected(aItem);
		
		// The result of the superclass is ignored; onMenuItem decides whether the item was
		// handled.
		return(onMenuItem(aItem.getItemId()));
	}

	@Override
	protected void adjustContextMenu(ContextMenu aMenu, ContextMenu.ContextMenuInfo aMenuInfo) {
		super.adjustContextMenu(aMenu, aMenuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)aMenuInfo;
		// Null info means the menu was opened from the list area rather than from a row, so
		// per-row edit and delete are hidden.
		if(info == null) {
    		aMenu.findItem(R.id.item_menu_edit).setVisible(false);
    		aMenu.findItem(R.id.item_menu_delete).setVisible(false);
		}
		
		// The shortcut and read-aloud items appear only while a record is shown in the tablet
		// pane.
		boolean bTabletViewing = isTabletMode() && isTabletModeOnViewRecord();
		aMenu.findItem(R.id.item_menu_createshortcut).setVisible(bTabletViewing);
		aMenu.findItem(R.id.item_menu_tts_record).setVisible(bTabletViewing);
	}

	@Override
	protected void onDelete(long lId) {
		int iPosition = m_iContextRecordPosition; 
		super.onDelete(lId);
		
		Cursor cursor = null;
		String strName = null;
		// Reads the subject so the confirmation dialog can name the record; strName stays null if
		// the record is not found.
		cursor = History.getRecord(lId);
		if(cursor != null) {
			if(cursor.moveToFirst())
				strName = cursor.getString(History.COL_SUBJECT);
			cursor.close();
		}
		
		App.deleteHistoryConfirm(getContext(), lId, strName, new DejaLink.GenericCallback() {
			@Override
			public void onComplete(int iResultCode) {
				// In tablet mode, a result code of -1 clears the shown record, so the pane does
				// not keep pointing at the deleted id.
				if(iResultCode == -1 && isTabletMode()) {
					m_lViewRecordId = 0;
				}
				
				if(isMultiSelectMode())
					enableMultiSelectMode(false);
				refreshList();
				if(isTabletMode())
					showTabletViewRecord(m_lViewRecordId);
				
				// 7 is the same record type that getRecordType returns.
				onUserDeletedRecord(7, lId);
			}
		});
	}
	
    @Override
    protected boolean onView(int iPosition, long lId) {
    	boolean bHandled = false;

    	// The superclass can refuse the view, and in that case nothing opens.
    	bHandled = super.onView(iPosition, lId);
    	if(!bHandled)
    		return(false);
    	
    	if(isTabletMode()) {
    		m_lContextRecordID       = lId;
    		m_iContextRecordPosition = iPosition;
    	}
    	
		if(isTabletMode()) {
			showTabletViewRecord(lId);
    	} else {
		    Intent i = new Intent(this, HistoryViewActivity.class);
		    // The record is addressed as History.CONTENT_URI with the id appended, for example
		    // ".../5" for id 5.
		    Uri pURI = Uri.withAppendedPath(History.CONTENT_URI, Long.toString(lId));
		    i.setData(pURI);
		    i.setAction(Intent.ACTION_VIEW);
		    startActivityForResult(i, TO_FINAL_VIEW);
    	}
		
		return(true);
    }

    @Override
    protected void onAdd() {
		super.onAdd();
		
		if(isTabletMode()) {
			showTabletEditRecord(0);
		} else {		    	   	
			Intent i = new Intent(this, HistoryEditActivity.class);
	        i.setAction(Intent.ACTION_INSERT);
	        String strCategory = getFirstCategoryFilter();
	        // The current category filter is given to the new record only when it names a real
	        // category ("*" and "-" are excluded) and no default journal category is set.
	        if(strCategory != null && !strCategory.equalsIgnoreCase("*") && !strCategory.equalsIgnoreCase("-")) {
	        	String strDefaultCategory = App.getPrefStr("defaultCategoryJournal", "");
	        	if(strDefaultCategory == null || strDefaultCategory.length() == 0) 
	        		i.putExtra("extraCategory", strCategory);
	        }
	        startActivityForResult(i, TO_FINAL_EDIT);
		}
    }

    @Override
    protected boolean onEdit(int iPosition, long lId, Bundle extras) {
    	boolean bHandled = false;
    	
    	bHandled = super.onEdit(iPosition, lId, extras);
    	if(!bHandled)
    		return(false);
    	
    	// If no context row is set, the row passed in becomes the context row; a negative position
    	// still fails.
    	if(m_iContextRecordPosition < 0) {
    		m_iContextRecordPosition = iPosition;
    		m_lContextRecordID       = lId;
    	}
    	
    	if(m_iContextRecordPosition < 0)
    		return(false);
    	
    	if(isTabletMode()) {
    		// An id of 0 leaves the shown record unchanged.
    		if(lId != 0)
    			m_lViewRecordId = lId;
    		showTabletEditRecord(lId, extras);
    	} else {
	    	Intent i = new Intent(this, HistoryEditActivity.class);
	    	i.setData(Uri.withAppendedPath(History.CONTENT_URI, Long.toString(lId)));
	        i.setAction(Intent.ACTION_EDIT);
	        if(extras != null)
	        	i.putExtras(extras);
	        startActivityForResult(i, TO_FINAL_EDIT);
    	}
    	
    	return(true);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
    	switch(requestCode) {
    	    case TO_FINAL_EDIT:
        		// Both returns requery with the existing query; a rebuild is not needed because
        		// sort, grouping and filter did not change.
        		refreshList(false);
    	    	break;
    	    case TO_FINAL_VIEW:
        		refreshList(false);
    	    	break;
    	    	
    	}
    }
    
	@Override
    protected void onShowPrivate() {
		super.onShowPrivate();
    }

	/**
	 * Returns column 0 (_id) of the first row, or 0 when the cursor is null or empty; the cursor
	 * is left on its first row.
	 */
	private long getFirstNonPrivateRecordId(Cursor cursor) {
		long lRecordId = 0;
		
		if(cursor != null && cursor.moveToFirst()) {
			lRecordId = cursor.getLong(0);
		}
		
		return(lRecordId);
	}
	
	/**
	 * Sort choices map display text to the column names stored in "historyPrimarySort".
	 */
	protected Utility.SpinnerItem[] getSortByItems() {
		super.getGroupByItems();
		ArrayList<Utility.SpinnerItem> aItems = new ArrayList<Utility.SpinnerItem>();
		
		aItems.add(new Utility.SpinnerItem(getContext().getString(R.string.Date)   , "timeStamp"));
		aItems.add(new Utility.SpinnerItem(getContext().getString(R.string.Subject), "subject"  ));
		
		Utility.SpinnerItem[] pItems = aItems.toArray(new Utility.SpinnerItem[aItems.size()]);
		
		return(pItems);
	}
	
	@Override
	protected Utility.SpinnerItem[] getGroupByItems() {
		super.getGroupByItems();
		ArrayList<Utility.SpinnerItem> aItems = new ArrayList<Utility.SpinnerItem>();
		
		// The numeric ids are the m_lGroupBy values that getSectionHeader and buildCursor test: 0
		// none, 2 type, 1 category, 3 contacts.
		aItems.add(new Utility.SpinnerItem(getContext().getString(R.string.None    )   , 0L));
		aItems.add(new Utility.SpinnerItem(getContext().getString(R.string.field_type), 2L));
		aItems.add(new Utility.SpinnerItem(getContext().getString(R.string.Category), 1L));
		aItems.add(new Utility.SpinnerItem(getContext().getString(R.string.contacts), 3L));
		
		Utility.SpinnerItem[] pItems = aItems.toArray(new Utility.SpinnerItem[aItems.size()]);
		
		return(pItems);
	}
	
	@Override 
	protected void onGroupBy() {
		super.onGroupBy();
		
		// Grouping changes the ORDER BY clause, so the cursor must be rebuilt, not requeried.
		App.setPrefLong("groupByHistory", m_lGroupBy);
    	refreshList(true);
    	
    	if(App.DB != null)
    		App.DB.fixHistoryCategories();
	}
	
	@Override
	protected String[] getCategories(int iPosition) {
		String[] pCategories = null;
		
		// Reads the row at iPosition.
		if(m_cCursor.moveToPosition(iPosition))
			pCategories = CL_Tables.Categories.categoriesToArray(m_cCursor.getString(COLUMN_MULTICATEGORY));
		
		return(pCategories);
	}
	
	@Override
	protected void onChangeRecordCategories(int iPosition, String[] pCategories) {
		// Replaces a row's categories. The first category is also stored in "category", and
		// "modifiedHH" is set to now. Nothing is written if the position is invalid.
		ContentValues cv = new ContentValues();
		long lId = 0;
		String strMultiCategory = CL_Tables.Categories.arrayToCategories(pCategories);
		
		if(m_cCursor != null && m_cCursor.moveToPosition(iPosition)) {
        	lId = m_cCursor.getLong(COLUMN_ID);
			
			cv.put("multiCategory", strMultiCategory);
			cv.put("category"     , CL_Tables.Categories.getFirstCategory(strMultiCategory));
			cv.put("modifiedHH"   , System.currentTimeMillis());
			History.update(lId, cv);
    		refreshList(false);
    		onUserChangedRecord(7, lId);             
		}
	}
	
	@Override
	protected void onCategoryAdd(String strCategory) {
		if(isMultiSelectMode()) {
			onMultiSelectAddCategory(strCategory, getMultiSelectRecordIds(), m_iMultiSelectOptionAddCategory);
		} else {
			ContentValues cv = new ContentValues();
			long lId = 0;
			
			if(m_cCursor != null) {
				// The cursor is requeried first, so the clicked position is read from current
				// data.
				m_cCursor.requery();
				if(m_cCursor.moveToPosition(m_iCategoryClickedPosition)) {
		    		lId = m_cCursor.getLong(COLUMN_ID);
		    		
		    		// The list is normalized before and after the new category is appended, so the
		    		// appended name is combined with a list already in normalized form.
		    		String strMultiCategory = CL_Tables.Categories.getNormalizedCategoryList(m_cCursor.getString(COLUMN_MULTICATEGORY));
		    		strMultiCategory += strCategory;
		    		strMultiCategory = CL_Tables.Categories.getNormalizedCategoryList(strMultiCategory);
					
					cv.put("multiCategory", strMultiCategory);
					cv.put("category"     , CL_Tables.Categories.getFirstCategory(strMultiCategory));
					cv.put("modifiedHH"   , System.currentTimeMillis());
					History.update(lId, cv);
		    		refreshList(false);
		    		onUserChangedRecord(7, lId);
				}
			}
		}
	}
	
	@Override
	protected long getContactID(int iPosition) {
		long lContactID = 0;
		
		if(m_cCursor.moveToPosition(iPosition))
			lContactID = m_cCursor.getLong(COLUMN_ID);
		
		return(lContactID);
	}
	
	@Override
	protected String getContextMenuSelectionName() {
		String strName = "";
		
		// Returns "" when no context row is set, and "*****" for a masked private row.
		if(m_iContextRecordPosition >= 0 && m_cCursor != null && m_cCursor.moveToPosition(m_iContextRecordPosition)) {
			strName = m_cCursor.getString(COLUMN_SUBJECT);
			if(m_bMaskPrivate) {
				if(m_cCursor.getInt(COLUMN_PRIVATE) == 1)
					strName = "*****";
			}
		}
		
		return(strName);
	}
	
	@Override
	protected boolean showSearchOnLaunch() {
		boolean bReturn = super.showSearchOnLaunch();
		
		// Also opens search on launch when the "launchInSearchHistory" preference is 1.
		if(!bReturn && App.getPrefLong("launchInSearchHistory", 0) == 1)
			bReturn = true;
		
		return(bReturn);
	}
	
	@Override
	protected void onChangeCategoryFilter(String sNewValue) {
		super.onChangeCategoryFilter(sNewValue);
		
		App.setPrefStr("historyCategory", sNewValue);
		// The filter is a query argument, so the cursor is rebuilt.
		refreshList(true);
	}
	
	@Override
	protected ArrayList<String> getTTSForList(int iCurrentRecord, int iMaximumCount) {
		ArrayList<String> aEntries = null;
		Cursor cursor              = null;
		int iCount                 = 0;
		
		if(App.DB == null)
			return(null);
		
		aEntries = new ArrayList<String>();
		
		cursor = this.buildCursor();
		if(cursor != null) {
			boolean bMore = cursor.moveToPosition(iCurrentRecord);
			
			while(bMore && iCount < iMaximumCount) {
				String sName      = cursor.getString(COLUMN_SUBJECT);
				int iType         = cursor.getInt(COLUMN_TYPE);
				long lModifiedHH  = cursor.getLong(COLUMN_TIMESTAMP);
				
				String sTTS = getTTSForEntry(getContext(), sName, iType, lModifiedHH);
				aEntries.add(sTTS);
				
				iCount++;
				bMore = cursor.moveToNext();
			}
			
			cursor.close();
		}
		
		return(aEntries);
	}
	
	/**
	 * Joins the type text, subject and date with ", ", skipping empty parts. For example, with
	 * type text T, subject "Lunch" and a timestamp in the current year, the result is "T, Lunch,
	 * <long date without year> <time>". A timestamp from another year includes the year. A
	 * timestamp of 0 or less adds no date.
	 */
	public final static String getTTSForEntry(Context ctx, String sName, int iType, long lModifiedHH) {
		String     sTTS             = "";
		ClxSimpleDateFormat dateFormat = ClxSimpleDateFormat.getLongDateFormat(ctx);
		ClxSimpleDateFormat dateFormatNoYear = ClxSimpleDateFormat.getLongDateNoYearFormat(ctx);
		ClxSimpleDateFormat timeFormat = ClxSimpleDateFormat.getTimeFormat(ctx, false);
		String sDate               = null;
		Calendar calNow            = Calendar.getInstance();
		Calendar calMod            = Calendar.getInstance();
		
		if(sName == null)
			sName = "";
		
		sTTS = History.getType(ctx, iType);
		if(sTTS == null)
			sTTS = "";
				
		if (lModifiedHH > 0) {
		    calMod.setTimeInMillis(lModifiedHH);
		    if(calMod.get(Calendar.YEAR) == calNow.get(Calendar.YEAR))
		    	sDate = dateFormatNoYear.format(lModifiedHH) + " " + timeFormat.format(lModifiedHH);
		    else
		    	sDate = dateFormat.format(lModifiedHH) + " " + timeFormat.format(lModifiedHH);
		}
		
		if(sName != null && sName.length() > 0) {
			if(sTTS.length() > 0)
				sTTS += ", ";
			sTTS += sName;
		}
		
		if(sDate != null && sDate.length() > 0) {
			if(sTTS.length() > 0)
				sTTS += ", ";
			sTTS += sDate;
		}
		
		return(sTTS);
	}
	
	@Override
	protected void loadCategoryFilter() {
		// Any name meaning all categories is stored as "*", the value buildCursor also uses when
		// no filter is set.
		m_sCategoryFilter = App.getPrefStr("historyCategory", "*");
		if(isCategoryNameAllCategories(m_sCategoryFilter))
			m_sCategoryFilter = "*";
	}
	
	@Override
	protected String getNote(long lId) {
		String  strNote = null;
		Cursor cursor   = null;
		
		if(App.DB != null) {
	    	cursor = History.getRecord(lId);
	    	if(cursor != null) {
	    		if(cursor.moveToFirst()) {
	    			strNote = cursor.getString(History.COL_NOTE);
	    		}
	    		cursor.close();
	    	}
		}
		
		return(strNote);
	}
	
	@Override
	protected void onSmsMmsRefresh() {
		Log.d(TAG, "onSmsMmsRefresh()");
		refreshList();
	}
	

	@Override
	protected void createTabletModeActivities() {
		// The view and edit activities are created here and embedded in the right frame instead of
		// being started as screens.
		m_cViewActivity = new HistoryViewActivity();
		m_cEditActivity = new HistoryEditActivity();
		updateTabletModeActivities();
	}
	
	@Override
	protected int getViewLayoutId() {
		return(R.layout.history_view);
	}
	
	public static Intent getLaunchIntent(Context ctx) {
		Intent intent = new Intent(ctx, HistoryListActivity.class);
		
		return(intent);
	}
	
    // BEGIN Multi Select Support
    @Override 
    protected GenericOptionList.GenericOption[] getMultiSelectMenuOptions() {
    	GenericOptionList.GenericOption[] pOptions = null;
    	ArrayList<GenericOptionList.GenericOption> aOptions = new ArrayList<GenericOptionList.GenericOption>();
    	
    	// The option ids are the commands used by the superclass; 3 (set category) reaches
    	// onMultiSelectAddCategory as iCommand 3 and replaces categories.
    	aOptions.add(new GenericOptionList.GenericOption(1L, getString(R.string.Delete)     , R.drawable.menu_delete));
    	aOptions.add(new GenericOptionList.GenericOption(2L, getString(R.string.AddCategory), R.drawable.menu_category));
    	aOptions.add(new GenericOptionList.GenericOption(3L, getString(R.string.set_category), R.drawable.menu_category));
    	
    	if(aOptions.size() > 0)
    		pOptions = aOptions.toArray(new GenericOptionList.GenericOption[aOptions.size()]);
    	
    	return(pOptions);
    }
    
    @Override
	protected void onMultiSelectAddCategory(String strCategory, ArrayList<Object> pIDs, int iCommand) {
		if(App.DB == null)
			return;
		
		Log.d(TAG, "onMultiSelectAddCategory(" + strCategory + ")");
		
		ArrayList<Long> pLongIDs = arrayObjectToLong(pIDs);
		
		// All category updates share one transaction between beginTransaction and endTransaction.
		App.DB.beginTransaction();
		for(Long lId:pLongIDs) {
			// Command 3 replaces the categories instead of adding to them
			History.addCategoryToHistory(strCategory, lId, (iCommand == 3));
		}
		App.DB.endTransaction();
		
		enableMultiSelectMode(false);
	}
    
	@Override
	protected void onMultiSelectDeleteConfirmed(ArrayList<Object> pIDs) {
		if(App.DB == null)
			return;
		
		Log.d(TAG, "onMultiSelectDeleteConfirmed()");
		
		ArrayList<Long> pLongIDs = arrayObjectToLong(pIDs);
		
		// Records are deleted one at a time, then multi-select ends and the list is refreshed.
		for(Long lId:pLongIDs) {
			App.deleteHistory(getContext(), lId);
		}
		
		enableMultiSelectMode(false);
		refreshList();
	}
    // END Multi Select Support

    @Override
    protected int getVoiceCommandAppID() {
    	return(VoiceCommand.APP_DEJAJOURNAL);
    }
    
	@Override
	protected int getRecordType() {
		// History records are type 7, the value also passed to onUserDeletedRecord and
		// onUserChangedRecord.
		return 7;
	}
}
