/*
 * Shows every alarm whose status is not dismissed in an expandable list, with one group per
 * display day and that day's alarms as children. buildGroupCursor turns the distinct days into a
 * two-column MatrixCursor. AlarmAppTreeAdapter then calls buildCursor once per group to fetch that
 * day's alarms, sorted by alarm time. AlarmViewBinder turns day values into "Today", "Tomorrow" or
 * a long date, shows alarm times as times of day, labels the record type, draws category colors
 * and masks private rows. Selecting a child opens the linked event or task, either in an embedded
 * right-hand pane (tablet mode) or in a separate activity.
 */
package com.zaldanix.clusbsync;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The FilterQueryProvider side is wired into the adapter in setupCursorAndListView, so adapter
 * filtering calls runQuery.
 */
public class AlarmAppListActivity extends BaseListActivity implements FilterQueryProvider {  
    public static final String TAG = "AlarmAppListActivity";
	
    protected String m_sUserConstraint = null;
    /**
     * Set when the adapter is built in setupCursorAndListView, and replaced each time the list
     * view is rebuilt.
     */
    protected AlarmViewBinder m_cViewBinder = null;
    /**
     * These four embedded view and edit activities exist only in tablet mode and stay null on
     * phones; m_iTabletRecordType decides which pair is served to the base class.
     */
    protected TaskViewActivity m_cTaskViewActivity = null;
    protected TaskActivity m_cTaskEditActivity = null;
    protected EventViewActivity m_cEventViewActivity = null;
    protected EventActivity m_cEventEditActivity = null;
    
    /**
     * Column indexes into the two-column group cursor from buildGroupCursor; setViewValue tells
     * group rows from child rows by that column count of 2.
     */
    public static final int COL_GROUP_ID = 0;
    public static final int COL_GROUP_DISPLAYDAY = 1;
  
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);       

        // When initialization fails on an encrypted database, only the view is built and a
        // password check is started. The method returns before the tablet activities and category
        // info below are set up. Any other failure finishes the activity and shows a toast.
        if (App.initialize(this) == false) {
        	if (ClSqlDatabase.useEncryption(getContext()) == true) {
        		initializeView();
        		verifyEncryptionPassword();
        		return;
        	}
        	else {
	        	finish();
	        	Log.d(TAG, "DejaLink.initialize() failed, sdcard likely not available");
	            DejaLink.toastMessage(getContext(), getContext().getString(R.string.sync_error_sdcard_not_available));
	            return;
        	}
        }
        
        if (isTabletMode() == true) {
        	// Each embedded activity takes this activity's theme so the right pane matches the
        	// list.
        	m_cTaskViewActivity   = new TaskViewActivity();
        	m_cTaskEditActivity   = new TaskActivity();
        	m_cEventViewActivity = new EventViewActivity();
        	m_cEventEditActivity = new EventActivity();
        	
        	m_cTaskViewActivity.m_iThemeID   = m_iThemeID;
        	m_cTaskEditActivity.m_iThemeID   = m_iThemeID;
        	m_cEventViewActivity.m_iThemeID = m_iThemeID;
        	m_cEventEditActivity.m_iThemeID = m_iThemeID;
        }
        
		m_iContextMenuID        = R.menu.base_list;
		
        // Category info is prepared before initializeView builds the list, because the binder
        // colors rows through getCategoryColor.
        initializeCategoryInfoArray(false, true);
        initializeView();
    }  
    
    @Override protected void initializeView() {
        super.initializeView();
        
	    setContentView(R.layout.base_expandable_list);       
	    
		TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, TitleBarHelper.APPLICATION_ALARM_APP_LIST);    	
	    // The right-hand layout hosts the embedded record view, so it is shown only in tablet mode
	    // and removed from layout on phones.
	    if (isTabletMode() == true) {
	    	findViewById(R.id.LinearLayoutRight).setVisibility(View.VISIBLE);
	    }
	    else {
	    	findViewById(R.id.LinearLayoutRight).setVisibility(View.GONE);
	    }
	    
	    setupListItemContextMenu();

	    getListView().setFastScrollEnabled(true);
	    // The context menu hangs on the left layout, which is also the view onOptions opens it on.
	    registerForContextMenu(findViewById(R.id.LinearLayoutLeft));
	    
	    setupCursorAndListView();
    } 
    
    /**
     * With bRequery false and a live cursor, the existing group cursor is re-run in place.
     * Otherwise the old cursor is closed and a fresh group cursor is swapped in, which picks up a
     * changed m_bHidePrivate.
     */
    @Override protected void refreshList(boolean bRequery) {
    	SimpleCursorTreeAdapter adapter = (SimpleCursorTreeAdapter) getExpandableListAdapter();
    	try {
	    	Cursor cAll = getCursor();
	    	if ((bRequery == false) && (cAll != null)) {
	    		cAll.requery();
	    	}
	    	else {
				if (cAll != null) {
					cAll.close();
				}
	    		cAll = buildGroupCursor();
	    		if (cAll != null) {
	    			adapter.changeCursor(cAll);
	    		}
	    	}
    	}
    	catch (Exception e) {
    		Log.e(TAG, "refreshList()", e);
    		// On any failure, the current cursor is only unmanaged rather than closed, and a
    		// rebuilt group cursor is installed anyway.
    		Cursor cAll = getCursor();
    		if (cAll != null) {
    			stopManagingCursor(cAll);
    		}    		
    		cAll = buildGroupCursor();
    		if (cAll != null) {
    			adapter.changeCursor(cAll);
    		}
    	}
    } 
    
	// Record types: 2 = event, 3 = task
	@Override protected int getViewLayoutId() {
		// Both layout getters return -1 for any record type other than 2 or 3.
		if (m_iTabletRecordType == 3) {
			return R.layout.task_view;
		}
		else if (m_iTabletRecordType == 2) {
			return R.layout.event_view;
		}
		return -1;
	}

	@Override protected BaseViewActivity getViewActivity() {
		// For any other type, the previously chosen m_cViewActivity is returned unchanged;
		// getEditActivity follows the same rule.
		if (m_iTabletRecordType == 2) {
			m_cViewActivity = m_cEventViewActivity;
		}
		else if (m_iTabletRecordType == 3) {
			m_cViewActivity = m_cTaskViewActivity;
		}
		return m_cViewActivity;
	}
	
	@Override protected BaseEditActivity getEditActivity() {
		if (m_iTabletRecordType == 2) {
			m_cEditActivity = m_cEventEditActivity;
		}
		else if (m_iTabletRecordType == 3) {
			m_cEditActivity = m_cTaskEditActivity;
		}
		return m_cEditActivity;
	}

	@Override protected int getEditLayoutId() {
		if (m_iTabletRecordType == 3) {
			return R.layout.task;
		}
		else if (m_iTabletRecordType == 2) {
			return R.layout.event;
		}
		return -1;
	}

	protected void setupCursorAndListView() {
    	try {
    		SimpleCursorTreeAdapter adapter;  
	        Cursor cAll = null;

	        // Without a database the adapter is built around a null cursor, so the list shows
	        // nothing but is still wired up.
	        if (App.DB != null) {    	        
	        	cAll = buildGroupCursor();
	    	    // On first setup in tablet mode, the pane opens on the record held in
	    	    // m_lViewRecordId.
	    	    if ((isTabletMode() == true) && (m_cTabletActivity == null)) {
	    	    	showTabletViewRecord(m_lViewRecordId);
	    	    }
	        }
	
	        // Group rows bind displayDay to the header, and child rows bind five alarm columns.
	        // The binder overrides the default text for alarm time, record type, categories, and
	        // masked name or location.
	        adapter = new AlarmAppTreeAdapter(getContext(), cAll, R.layout.groupby_header, R.layout.groupby_header,
	                new String[]{"displayDay"}, new int[]{R.id.textViewHeader},
	                R.layout.alarmapp_row, R.layout.alarmapp_row, 
	                new String[]{"name", "alarmTime", "recordType", "multiCategory", "location"},
	                new int[]{R.id.textViewName, R.id.textViewAlarmTime, R.id.textViewRecordType, R.id.CategoryLineViewCategory, R.id.textViewLocation});
	
	        adapter.setViewBinder(m_cViewBinder = new AlarmViewBinder());
	        adapter.setFilterQueryProvider(this);
	        
	        setListAdapter(adapter);
	        // Group indicators are hidden and every group is expanded here, again in onResume and
	        // again after onShowPrivate.
	        getExpandableListView().setGroupIndicator(null);
	        expandAllGroups();
	
	        setupRightLeftSwipeListener();
	        setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
    	}
		catch (Exception e) {
			Log.e(TAG, "setupCursorAndListView()", e);
		}
    }

    /**
     * The query asks only for DISTINCT displayDay, so the result has no _id column; the day values
     * are copied into a MatrixCursor that the adapter can use.
     */
    protected Cursor buildGroupCursor() {
        Cursor cResults;
        String[] arrayColumns;
        String sSelect = null;
        ArrayList<String> arrayParams = new ArrayList<String>();
        
        // Selection arguments are appended in placeholder order: the dismissed status first, then
        // "0" for the private test only when m_bHidePrivate is set.
        arrayParams.add(Integer.toString(AlarmDatabase.AlarmEntry.STATUS_DISMISSED));
				
        if (m_bHidePrivate == true) {
        	arrayParams.add("0");
        	sSelect = "status!=? AND private=?";
        }
        else {
        	sSelect = "status!=?";
        }
        
        // DISTINCT on displayDay yields one group per day. The status filter drops alarms whose
        // status is STATUS_DISMISSED, and private rows are dropped only while m_bHidePrivate is set.
        String sColumnDistinct = "DISTINCT displayDay";
        String[] sArraySelectionArgs = arrayParams.toArray(new String[arrayParams.size()]);            
        cResults = App.AlarmDB.getAlarms(new String[]{sColumnDistinct}, sSelect, sArraySelectionArgs, "displayDay"); 
           
        arrayColumns = new String[]{"_id", "displayDay"};
        // Synthetic ids count up from 1 in day order, so three distinct days become rows (1,
        // day1), (2, day2), (3, day3). Each day is stored as a string, and later getLong calls
        // parse it back.
        MatrixCursor mc = new MatrixCursor(arrayColumns, cResults.getCount());
        
		boolean bCursorValid = cResults.moveToFirst();
		long lCount = 1;
		while (bCursorValid == true) {
			mc.addRow(new Object[] {lCount, cResults.getString(0)});
			
			bCursorValid = cResults.moveToNext();
			lCount++;
		}
		// The day strings now live in mc, so the query cursor is closed here and only mc is handed
		// to the adapter.
		cResults.close();
		
        return mc;
    }
    
    /**
     * Returns that day's non-dismissed alarms, sorted by alarmTime; the adapter that asked for the
     * cursor owns it.
     */
    protected Cursor buildCursor(long lDisplayDateTime) {
        Cursor cResults;
        String sSelect = null;
        ArrayList<String> arrayParams = new ArrayList<String>();
        
        arrayParams.add(Integer.toString(AlarmDatabase.AlarmEntry.STATUS_DISMISSED));

        // Child rows drop private entries while m_bHidePrivate is set. Private entries that are
        // listed are masked at display time through COL_PRIVATE.
        if (m_bHidePrivate == true) {
        	arrayParams.add("0");
        	sSelect = "status!=? AND private=?";
        }
        else {
        	sSelect = "status!=?";
        }
        // The day test always comes last, so its argument is appended last. With m_bHidePrivate
        // set, for example, the query is "status!=? AND private=? AND displayDay=?" with the
        // arguments dismissed status, "0" and the day.
        sSelect += " AND displayDay=?";
        arrayParams.add(Long.toString(lDisplayDateTime));
        
        String[] sArraySelectionArgs = arrayParams.toArray(new String[arrayParams.size()]);       
        cResults = App.AlarmDB.getAlarms(AlarmDatabase.AlarmEntry.FIELDS_ALL, sSelect, sArraySelectionArgs, "alarmTime"); 
           
        return cResults;
    }
	
    protected class AlarmViewBinder implements SimpleCursorTreeAdapter.ViewBinder {
    	/**
    	 * Formats and the Today/Tomorrow strings are read once per binder, from the activity's
    	 * context and preferences.
    	 */
    	protected ClxSimpleDateFormat m_dtTimeFormat     = ClxSimpleDateFormat.getTimeFormat(getContext());
    	protected String m_sToday = getContext().getString(R.string.Today);
    	protected String m_sTomorrow = getContext().getString(R.string.Tomorrow);
        protected boolean m_bShowWeekNumber             = false;
		protected ClxSimpleDateFormat mEventLongFormatWithDayOfWeekWN;
		protected ClxSimpleDateFormat mEventLongFormatWithDayOfWeek;
		
		public AlarmViewBinder() {
	        // The week-number format uses the "firstDayOfWeek" preference, which defaults to 1
	        // when unset.
	        mEventLongFormatWithDayOfWeekWN           = ClxSimpleDateFormat.getLongDateFormatWithDayOfWeekWN(AlarmAppListActivity.this.getContext(), (int)App.getPrefLong("firstDayOfWeek", 1L));
	        mEventLongFormatWithDayOfWeek             = ClxSimpleDateFormat.getLongDateFormatWithDayOfWeek(AlarmAppListActivity.this.getContext());
		}

		@Override public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			// Only the group cursor has exactly two columns; child cursors come from FIELDS_ALL.
			// Returning false anywhere lets SimpleCursorTreeAdapter bind that column with its
			// default text.
			if (cursor.getColumnCount() == 2) {  // if this is a GroupBy Cursor				
				if (columnIndex == COL_GROUP_DISPLAYDAY) {          
					long lDay;
					String sDate;
					
					lDay = cursor.getLong(columnIndex);
					
					// Today is tested before tomorrow, and any other day falls through to the long
					// date with its day of week.
					if (App.isToday(lDay, false) == true) {
						sDate = m_sToday;
					}
					else if (App.isTomorrow(lDay, false) == true) {
						sDate = m_sTomorrow;
					}
	                else if (m_bShowWeekNumber == true) {
	                	sDate = mEventLongFormatWithDayOfWeekWN.format(lDay);
	                }
	                else {
	                	sDate = mEventLongFormatWithDayOfWeek.format(lDay);
	                }
					((TextView) view).setText(sDate);	   
					return true;
				}
			}
			else {  // if this is a regular Cursor
				// COL_ALARM_TIME is the alarm time, shown as a time of day only. The day itself appears
				// in the group header.
				if (columnIndex == AlarmDatabase.AlarmEntry.COL_ALARM_TIME) {    
					long lTime;
					String sDate;
					
					lTime = cursor.getLong(columnIndex);
					sDate = m_dtTimeFormat.format(lTime);
					((TextView) view).setText(sDate);
					return true;
				}
				else if (columnIndex == AlarmDatabase.AlarmEntry.COL_RECORD_TYPE) {    
					int iType;
					String sType = null;
					
					iType = cursor.getInt(columnIndex);
					// Types 2 and 3 get a label; any other type sets null text, which leaves the
					// field empty.
					if (iType == 2) {
						sType = AlarmAppListActivity.this.getString(R.string.calendar);
					}
					else if (iType == 3) {
						sType = AlarmAppListActivity.this.getString(R.string.Tasks);
					}
					
					((TextView) view).setText(sType);
					return true;
				}
				else if (columnIndex == AlarmDatabase.AlarmEntry.COL_MULTICATEGORY) {    
					CategoryLineView cv = (CategoryLineView) view;
					String arrayCategories[] = CL_Tables.Categories.categoriesToArray(cursor.getString(columnIndex));
					int iColor;
					
					cv.clearColors();
					
	                // if the record has no categories, set the color to uncategorized
	                if ((arrayCategories == null) || (arrayCategories.length <= 0)) {
	                	iColor = getCategoryColor("");
	                	cv.addColor(iColor);
	                	return true;
	                }
	                
	                for (String sCategory : arrayCategories) {
	                	iColor = getCategoryColor(sCategory);
	                	cv.addColor(iColor);
	                }
	                
	                return true;
				}
				else if ((columnIndex == AlarmDatabase.AlarmEntry.COL_NAME) || 
						 (columnIndex == AlarmDatabase.AlarmEntry.COL_LOCATION)) {    
					// Mask the records if they are private
					if ((m_bMaskPrivate == true) &&
					    (cursor.getInt(AlarmDatabase.AlarmEntry.COL_PRIVATE) == 1)) {
					     
						((TextView) view).setText("*****");
						return true;
					}
				}
			}
			
			return false;
		}     
	}
    
	protected class AlarmAppTreeAdapter extends SimpleCursorTreeAdapter { 
		public AlarmAppTreeAdapter(Context context, Cursor cursor, 
				int groupLayout, int collapsedGroupLayout,
				String[] groupFrom, int[] groupTo,
				int childLayout, int collapsedChildLayout,
				String[] childFrom, int[] childTo) 
		{
			super(context, cursor, groupLayout, collapsedGroupLayout,
					groupFrom, groupTo, childLayout, collapsedChildLayout,
					childFrom, childTo);
		} 

		/**
		 * The group row's day value is read as a long and used to query the children for that day.
		 */
		@Override protected Cursor getChildrenCursor(Cursor groupCursor) {
		    Cursor cResults = null;
		    
	        long lDisplayDateTime = groupCursor.getLong(COL_GROUP_DISPLAYDAY);
       
			cResults = AlarmAppListActivity.this.buildCursor(lDisplayDateTime);
	        
	        return cResults;
		} 
		
		@Override public View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent)
		{
			// Each new child row gets the theme's second-line color, its fonts and a sized
			// category bar before the adapter binds it.
			View vI = super.newChildView(context, cursor, isLastChild, parent);
			int iColor;
			
			// Set the color of the second line
			if (m_iThemeID == R.style.CLTheme_White)
				iColor = getResources().getColor(R.color.list_second_line_themewhite);
			else
				iColor = getResources().getColor(R.color.list_second_line_themeblack);
			
			// Set the font type and size
			((TextView)vI.findViewById(R.id.textViewName)).setTextAppearance(AlarmAppListActivity.this.getContext(), getStyle());
			((TextView)vI.findViewById(R.id.textViewLocation)).setTextAppearance(AlarmAppListActivity.this.getContext(), getStyle());
			((TextView)vI.findViewById(R.id.textViewAlarmTime)).setTextAppearance(AlarmAppListActivity.this.getContext(), getStyleSmall());
			((TextView)vI.findViewById(R.id.textViewRecordType)).setTextAppearance(AlarmAppListActivity.this.getContext(), getStyleSmall());
			updateAllFonts((ViewGroup)vI);
			
			((TextView)vI.findViewById(R.id.textViewAlarmTime)).setTextColor(iColor);
			((TextView)vI.findViewById(R.id.textViewRecordType)).setTextColor(iColor);

			// Match the category line height to the height of the text lines
			int iHeight = 0;
			// Both specs use UNSPECIFIED mode, so the lines container is measured at its natural
			// height.
			final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED);
		    final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED);
		    final View list = vI.findViewById(R.id.LinearLayoutLines);
		    
		    list.measure(widthMeasureSpec, heightMeasureSpec);    
		    iHeight = list.getMeasuredHeight();
		    // The category bar takes the measured height of the text lines. If the measurement
		    // comes back as 0, the layout's own height is kept.
		    if (iHeight > 0) {
		    	vI.findViewById(R.id.CategoryLineViewCategory).getLayoutParams().height = iHeight;
		    }
			return vI;
		}
		
		@Override public View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
			View view = super.newGroupView(context, cursor, isExpanded, parent);
       		
			// With the new interface, the header background uses the configured group-by color,
			// and the header text is black or white depending on whether that color is light.
			if (App.useNewInterface(getContext()))
			{
				view.findViewById(R.id.LinearLayoutHeaderMain).setBackgroundColor(App.Colors.ColorGroupByBackground);
				if (ColorSettings.isColorLight(App.Colors.ColorGroupByBackground))
					((TextView)view.findViewById(R.id.textViewHeader)).setTextColor(Color.BLACK);
				else
					((TextView)view.findViewById(R.id.textViewHeader)).setTextColor(Color.WHITE);
			}
			return view;
		}
	}
    
	/**
	 * Runs only when the base handler accepts the tap. The row is read from the child cursor of
	 * group m_iGroupPos at position iPos.
	 */
	@Override protected boolean onView(int iPos, long lID) {
		 boolean bResult;
		 
		 bResult = super.onView(iPos, lID);
		 if (bResult == true) {
			 if (isTabletMode() == true) {
				 Cursor cRecord = getCursor();
		    	 if (isExpandableListView() == true) {
		    		 SimpleCursorTreeAdapter sctela = (SimpleCursorTreeAdapter)getExpandableListAdapter();
		    		 cRecord = sctela.getChild(m_iGroupPos, iPos);
		    	 }

				 long lRecordID = 0;
			     // COL_RECORD_TYPE holds the record type. Events take their record ID from COL_PARENTID2 and
			     // every other type from COL_PARENTID, and the same rule is repeated in the phone
			     // branch below.
			     if (cRecord.moveToPosition(iPos) == true) {
			         // In tablet mode, the row's type also picks which embedded activity and
			         // layout the getters return. If the row can't be reached, the ID stays 0 and
			         // the previous type is kept.
			         m_iTabletRecordType = cRecord.getInt(AlarmDatabase.AlarmEntry.COL_RECORD_TYPE);
			         if (m_iTabletRecordType == 2) {
			        	 lRecordID = cRecord.getLong(AlarmDatabase.AlarmEntry.COL_PARENTID2);
			         }
			         else {
			        	 lRecordID = cRecord.getLong(AlarmDatabase.AlarmEntry.COL_PARENTID);
			         }
			     }
		    	 
				 showTabletViewRecord(lRecordID);
			 }
			 else {
				 Cursor cRecord = getCursor();
		    	 if (isExpandableListView() == true) {
		    		 SimpleCursorTreeAdapter sctela = (SimpleCursorTreeAdapter)getExpandableListAdapter();
		    		 cRecord = sctela.getChild(m_iGroupPos, iPos);
		    	 }
		
				 int iRecordType;
				 long lRecordID;
			     if (cRecord.moveToPosition(iPos) == true) {
			         iRecordType = cRecord.getInt(AlarmDatabase.AlarmEntry.COL_RECORD_TYPE);
			         if (iRecordType == 2) {
			        	 lRecordID = cRecord.getLong(AlarmDatabase.AlarmEntry.COL_PARENTID2);
			         }
			         else {
			        	 lRecordID = cRecord.getLong(AlarmDatabase.AlarmEntry.COL_PARENTID);
			         }
			     }
			     else {
			    	 // If the row can't be reached on a phone, the event branch runs with ID 0.
			    	 lRecordID = 0;
			    	 iRecordType = 2;
			     }
		
				 if (iRecordType == 2) {
					 // The event URI is the events content URI with the ID appended, so an ID of
					 // 42 gives that URI followed by "/42".
					 Uri uri = ContentUris.withAppendedId(CL_Tables.Events.CONTENT_URI, lRecordID);
		
                	 Intent intent = new Intent(getContext(), EventViewActivity.class);
                	 intent.setData(uri);
                	 intent.setAction(Intent.ACTION_VIEW);					
		             
    				 // The ACTIVITY_VIEWRECORD request code routes the result back to this
    				 // activity's result handling.
    				 startActivityForResult(intent, ACTIVITY_VIEWRECORD);
				 }
				 else if (iRecordType == 3) {
					 Uri uri = ContentUris.withAppendedId(CL_Tables.Tasks.CONTENT_URI, lRecordID);
		
					 Intent intent = new Intent(getContext(), TaskViewActivity.class);
                	 intent.setData(uri);
                	 intent.setAction(Intent.ACTION_VIEW);					
		             
    				 startActivityForResult(intent, ACTIVITY_VIEWRECORD);
				 }
			 }
		 }

		 return bResult;
	}
	
	@Override protected boolean onEdit(int iPos, long lID, Bundle bundle) {
		boolean bResult;
		
		bResult = super.onEdit(iPos, lID, bundle);
		if (bResult == true) {
			if (isTabletMode() == true) {
		    	 // In tablet mode, the edit pane opens on the record held in m_lViewRecordId, not
		    	 // on iPos or lID.
		    	 showTabletEditRecord(m_lViewRecordId);
			}
		}

		return bResult;
	}
	
	@Override protected void onResume() {
		super.onResume();
		
        // Groups are re-expanded every time the activity comes back to the foreground.
        expandAllGroups();
	}
	
	@Override protected String getContextMenuSelectionName() {
		String sName = "";
        Cursor cursor = getCursor();
        if ((m_iContextRecordPosition >= 0) && 
           (cursor != null) && 
           (cursor.moveToPosition(m_iContextRecordPosition) == true)) {
        	// The name comes from column 2 of the current cursor at the context position. It is
        	// replaced by asterisks when masking is on and column 11 is 1. The result is an empty
        	// string if the position is negative or the cursor is missing or out of range.
        	sName = cursor.getString(2);
        	if ((m_bMaskPrivate == true) &&
        		(cursor.getInt(11) == 1)) {
        		sName = "*****";
        	}
        }
        
		return sName;
	}

	@Override protected void adjustContextMenu(final ContextMenu cMenu, final ContextMenu.ContextMenuInfo menuInfo) {
		super.adjustContextMenu(cMenu, menuInfo);
		
		// Remove the add option
		MenuItem menuItem = cMenu.findItem(R.id.add);
		// The item may not be in this menu, so each lookup is checked for null before it is
		// hidden.
		if (menuItem != null) {
			menuItem.setVisible(false);
		}
		
		// Remove the search option
		menuItem = cMenu.findItem(R.id.search);
		if (menuItem != null) {
			menuItem.setVisible(false);
		}
		
		// Remove the change theme option
		menuItem = cMenu.findItem(R.id.item_menu_changetheme);
		if (menuItem != null) {
			menuItem.setVisible(false);
		}
	}
	
    @Override protected void onOptions() {
        super.onOptions();

        // When alternate context items exist, the alarm options screen is launched; otherwise the
        // context menu registered on the left layout opens.
        if (m_arrayAlternateContextItems != null) {
    		Intent cIntent = new Intent(getContext(), AlarmOptionsActivity.class);
    		startActivity(cIntent);
        }
        else {
            openContextMenu(findViewById(R.id.LinearLayoutLeft));
        }
    }
    
	@Override protected void onShowPrivate() {
		super.onShowPrivate();
		// Passing true rebuilds the group cursor, so buildGroupCursor sees the new m_bHidePrivate.
		// The new groups are then expanded.
		refreshList(true);
        expandAllGroups();
	}
    
    public static Intent getLaunchIntent(Context context) {
        // A plain explicit intent with no extras or data.
        return new Intent(context, AlarmAppListActivity.class);
    }
    
	@Override public Cursor runQuery(CharSequence arg0) {
		return null;
	}
}
