/*
 * Shows a side panel where the user types text, searches the database for matching contacts,
 * events, tasks and memos (and, when App.isPlanPlus is true, mission and value records), and opens
 * a chosen result. Each search builds one SearchGroup per record type from a database cursor. The
 * list of groups goes into a new SearchAdapter, and every group is then expanded. The search icon
 * also works as a clear button: m_bIsSearchClear becomes true after a search runs and false again
 * after any text edit or clear, and it decides what the next tap does. setRecordType limits the
 * search to one record type, with 0 meaning all, and a child click builds a view intent from the
 * result's Type and ID.
 */
package com.zaldanix.clusbsync;

import android.animation.AnimatorSet;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

public class SideSearchView extends LinearLayout {
	@SuppressWarnings("unused")
	public static final String TAG = "SideSearchView";
	
	/**
	 * One result row: the database ID used to build the record's content URI, a title line, a
	 * secondary line, and the record type code that picks the activity to open.
	 */
	private static class SearchResult {
		public long   ID          = 0;
		public String Name        = null;
		public String Description = null;
		public int    Type        = 0;
	}

	/**
	 * A section of results for one record type; Name holds the header text with the result count
	 * and is filled only after all rows have been read.
	 */
	private static class SearchGroup {
		public int                    Type    = 0;
		public String                 Name    = null;
		public ArrayList<SearchResult> Records = new ArrayList<SearchResult>();
	}

	/**
	 * Groups are the top level and each group's Records are its children. Positions outside the
	 * lists return null or zero rather than throwing.
	 */
	private static class SearchAdapter extends BaseExpandableListAdapter {
		private ArrayList<SearchGroup> m_arrayGroups = null;
		private Context                m_cContext    = null;
		private DisplayMetrics         m_dm          = null;

		public SearchAdapter(Context context, ArrayList<SearchGroup> arrayGroups) {
			m_cContext    = context;
			m_arrayGroups = arrayGroups;
			// Kept so getGroupView can turn a margin in dp into pixels.
			m_dm          = App.getDisplayMetrics(context);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Stays null when either position is outside the lists, so callers get null rather
			// than an exception.
			Object result = null;
			
			SearchGroup arrayChildren = (SearchGroup)getGroup(groupPosition);
			if (arrayChildren != null && arrayChildren.Records != null && arrayChildren.Records.size() > childPosition && childPosition >= 0)
				result = arrayChildren.Records.get(childPosition);
			
			return result;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Falls back to 0 when no child exists at the position.
			long lResult = 0;
			
			SearchResult record = (SearchResult)getChild(groupPosition, childPosition);
			if (record != null)
				lResult = record.ID;
			
			return lResult;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			SearchResult record = (SearchResult)getChild(groupPosition, childPosition);
			View          view  = convertView;
				
			// The list passes a recycled row in convertView, so a new row is inflated only when
			// there is nothing to reuse.
			if (view == null)
				view = inflate(getContext(), R.layout.side_search_item, null);

			TextView textViewName = (TextView)view.findViewById(R.id.textViewName);
			textViewName.setText(record.Name);
			TextView textViewDescription = (TextView)view.findViewById(R.id.textViewDescription);
			textViewDescription.setText(record.Description);
			
			return view;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			int iResult = 0;
			
			SearchGroup arrayChildren = (SearchGroup)getGroup(groupPosition);
			if (arrayChildren != null && arrayChildren.Records != null)
				iResult = arrayChildren.Records.size();
			
			return iResult;
		}

		@Override
		public Object getGroup(int groupPosition) {
			Object result = null;
			
			if (m_arrayGroups != null && m_arrayGroups.size() > groupPosition && groupPosition >= 0)
				result = m_arrayGroups.get(groupPosition);

			return result;
		}

		@Override
		public int getGroupCount() {
			int iResult = 0;
			
			if (m_arrayGroups != null)
				iResult = m_arrayGroups.size();
			
			return iResult;
		}

		@Override
		public long getGroupId(int groupPosition) {
			// The group ID is just its position; hasStableIds returns false, so the list does not
			// rely on IDs staying the same across data changes.
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			View view = convertView;

			SearchGroup group = (SearchGroup)getGroup(groupPosition);

			if (view == null) {
				view = inflate(getContext(), R.layout.side_search_group_item, null);
			}
			
			TextView textViewName = (TextView)view.findViewById(R.id.textViewName);
			textViewName.setText(group.Name);
			
			// Every header except the first gets a 20 dp top margin to separate it from the
			// section above; at density 2.0 that is 40 px. The margin is set on every call,
			// including 0 for position 0, because a recycled header may still carry the margin
			// from another position.
			int iPaddingTop = 0;
			if (groupPosition > 0)
				iPaddingTop = (int)(20 * m_dm.density);

			// LayoutParams here resolves to LinearLayout.LayoutParams, so this cast expects the
			// name text view to sit inside a LinearLayout.
			LayoutParams lp = (LayoutParams)view.findViewById(R.id.textViewName).getLayoutParams();
			lp.topMargin = iPaddingTop;
			view.findViewById(R.id.textViewName).setLayoutParams(lp);
			
			return view;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
	    private Context getContext() {
	    	return m_cContext;
	    }
	}
	
	/**
	 * Search filter: 0 searches every type, 1 to 4 one built-in type, 1010 or 1011 one of the
	 * PlanPlus tables; it is changed only through setRecordType.
	 */
	private int          m_iRecordType    = 0;
	private AnimatorSet  m_animator       = null;
	/**
	 * Replaced with a new instance on every search and every clear.
	 */
	private SearchAdapter m_adapter       = null;
	/**
	 * True while the icon shows the clear image, so the next tap clears the results instead of
	 * searching.
	 */
	private boolean m_bIsSearchClear      = false;
	
	public SideSearchView(Context context) {
		super(context);
		initialize(null);
	}

	public SideSearchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(attrs);
	}

	public SideSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(attrs);
	}

	public SideSearchView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initialize(attrs);
	}

    /**
     * Every constructor calls this, so all child views from side_search exist before any other
     * method runs. It connects the close area, the search/clear icon, child clicks and the text
     * watcher; attrs is not read.
     */
    private void initialize(AttributeSet attrs) {
        inflate(getContext(), R.layout.side_search, this);

    	findViewById(R.id.linearLayoutSideSearchClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClose();
			}
		});

    	findViewById(R.id.imageViewSideSearchSearch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSearch();
			}
		});
    	
    	((EditText)findViewById(R.id.editTextSearch)).getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);    
    	((EditText)findViewById(R.id.editTextSearch)).setTextColor(Color.WHITE);
    	
    	// Passes the SearchResult at the clicked position to onRecordClicked; returning true marks
    	// the click as handled.
    	getExpandableListView().setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				onRecordClicked((SearchResult)parent.getExpandableListAdapter().getChild(groupPosition, childPosition));
				return true;
			}
		});

    	// Keep every group expanded
    	getExpandableListView().setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int groupPosition) {
				// Expanding the group again inside the collapse callback means a tap on a header
				// has no lasting effect.
				getExpandableListView().expandGroup(groupPosition);
			}
		});
    	
    	((EditText)findViewById(R.id.editTextSearch)).addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {		
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Any edit, including the setText("") calls in open and onSearch, puts the icon
				// back into search mode, so the next tap runs a new search rather than a clear.
				onSearchTextChanged();
			}
		});
    }
    
    public boolean isOpen() {
    	// Open or closed is judged by the inner linearLayoutSideSearch, not by this view's own
    	// visibility.
    	return (findViewById(R.id.linearLayoutSideSearch).getVisibility() == View.VISIBLE);
    }
    
    public void open() {                  
    	// Each open starts from an empty field with focus and the keyboard on it and the
    	// no-results label hidden. The list adapter from the previous search is left in place.
    	findViewById(R.id.linearLayoutSideSearch).setVisibility(View.VISIBLE);

    	((EditText)findViewById(R.id.editTextSearch)).setText("");
    	((EditText)findViewById(R.id.editTextSearch)).requestFocus();
    	findViewById(R.id.textViewSideSearchNoResults).setVisibility(View.GONE);
		BaseActivity.showKeyboard(getContext(), findViewById(R.id.editTextSearch));
    }

    public void close() {
    	findViewById(R.id.linearLayoutSideSearch).setVisibility(View.GONE);
    }

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int width  = MeasureSpec.getSize(widthMeasureSpec);

		// The limits come from the default display's full pixel size, not from the space the
		// parent offers.
		DisplayMetrics dm = new DisplayMetrics();
	    WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
	    wm.getDefaultDisplay().getMetrics(dm);
	    int iMaxWidth  = (int)(dm.widthPixels  * 0.75);
	    int iMaxHeight = dm.heightPixels; 

        // Limit to our maximum width and height
	    int iSetWidth  = 0;
	    int iSetHeight = 0;                      

        switch (MeasureSpec.getMode(widthMeasureSpec)) {
        default: break;
        case MeasureSpec.UNSPECIFIED:
            iSetWidth = iMaxWidth;
            break;
        case MeasureSpec.AT_MOST:
            iSetWidth = Math.min(iMaxWidth, width);
            break;
        case MeasureSpec.EXACTLY:
            iSetWidth = width;
            break;
        }

        switch (MeasureSpec.getMode(heightMeasureSpec)) {
        default: break;
        case MeasureSpec.UNSPECIFIED:
            iSetHeight = iMaxHeight;
            break;
        case MeasureSpec.AT_MOST:
            iSetHeight = Math.min(iMaxHeight, height);
            break;
        case MeasureSpec.EXACTLY:
            iSetHeight = height;
            break;
        }
        
        setMeasuredDimension(iSetWidth, iSetHeight);
        // Children are measured against EXACTLY specs of the chosen size; super.onMeasure sets the
        // measured dimension again to the same values.
        super.onMeasure(MeasureSpec.makeMeasureSpec(iSetWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iSetHeight, MeasureSpec.EXACTLY));
    }
	
	private void onClose() {
		close();
	}
	
    /**
     * In clear mode the tap empties the field, installs an empty adapter, hides the no-results
     * label and shows the keyboard. Otherwise it searches for the current text, switches the icon
     * to clear mode and hides the keyboard.
     */
    private void onSearch() {                  
    	if (m_bIsSearchClear) {
    		((EditText)findViewById(R.id.editTextSearch)).setText("");
    		updateSearchIcon(false);
    		BaseActivity.showKeyboard(getContext(), findViewById(R.id.editTextSearch));
    		m_adapter = new SearchAdapter(getContext(), new ArrayList<SearchGroup>());
    		getExpandableListView().setAdapter(m_adapter);
    		findViewById(R.id.textViewSideSearchNoResults).setVisibility(View.GONE);
    	} else {
    		search(((EditText)findViewById(R.id.editTextSearch)).getText().toString());
    		updateSearchIcon(true);
    		BaseActivity.hideKeyboard(getContext(), findViewById(R.id.editTextSearch));
    	}
    }

    /**
     * Groups are added in a fixed order: contacts, events, tasks, memos, then missions and values
     * when PlanPlus applies. Each group is added even when it has no rows.
     */
    private void search(String sSearchText) {
    	ArrayList<SearchGroup> arrayGroups = new ArrayList<SearchGroup>();
    	
    	// Get any contact search results
    	if (m_iRecordType == 0 || m_iRecordType == 1) {
    		SearchGroup group = getSearchContacts(sSearchText);
    		arrayGroups.add(group);
    	}
    	
    	// Get any event search results
    	if (m_iRecordType == 0 || m_iRecordType == 2) {
    		SearchGroup group = getSearchEvents(sSearchText);
    		arrayGroups.add(group);
    	}
    	
    	// Get any task search results
    	if (m_iRecordType == 0 || m_iRecordType == 3) {
    		SearchGroup group = getSearchTasks(sSearchText);
    		arrayGroups.add(group);
    	}

    	// Get any memo search results
    	if (m_iRecordType == 0 || m_iRecordType == 4) {
    		SearchGroup group = getSearchMemos(sSearchText);
    		arrayGroups.add(group);
    	}
    	
    	if (App.isPlanPlus(getContext())) {
    		// Get any mission search results
    		if (m_iRecordType == 0 || m_iRecordType == 1010) {
    			TableBase tbBase = Missions.Instance; 
        		SearchGroup group = getSearchTableBase(sSearchText, tbBase, getContext().getString(R.string.side_search_missions_results));
        		arrayGroups.add(group);
        	}

    		// Get any value search results
    		if (m_iRecordType == 0 || m_iRecordType == 1011) {
    			TableBase tbBase = Values.Instance; 
        		SearchGroup group = getSearchTableBase(sSearchText, tbBase, getContext().getString(R.string.side_search_values_results));
        		arrayGroups.add(group);
        	}
    	}
    	
		// Remove any groups with 0 records
		if (m_iRecordType == 0) {
	    	// Walks backwards so that remove(i) does not shift entries that are still to be
	    	// checked.
	    	for (int i=arrayGroups.size()-1;i>=0;i--) {
	    		SearchGroup group = arrayGroups.get(i);
	    		if (group.Records == null || group.Records.size() == 0)
	    			arrayGroups.remove(i);
	    	}
		}
    	
		findViewById(R.id.textViewSideSearchNoResults).setVisibility((arrayGroups.size() == 0) ? View.VISIBLE : View.GONE);
    	
    	// A new adapter is built for every search instead of updating the old one's list.
    	SearchAdapter adapter = new SearchAdapter(getContext(), arrayGroups);
    	m_adapter = adapter;
    	getExpandableListView().setAdapter(adapter);

    	// Must run after setAdapter, because groups from a new adapter start out collapsed.
    	expandAllGroups();
    }
    
    /**
     * Column indexes follow the order of sFields. Name is fullName, or companyName when fullName
     * is empty. Description takes the first non-empty value of companyName (only when fullName was
     * used), emailValue1 and phoneValue1. For example, with an empty fullName, a set companyName
     * and an empty email, Name is the company and Description the phone.
     */
    private SearchGroup getSearchContacts(String sSearchText) {
    	SearchGroup group = new SearchGroup();
    	group.Type = 1;
    	
		String[] sFields = {
				"_id",
				"fullName",
				"companyName",
				"emailValue1",
				"phoneValue1"
			};
		// App.DB builds the query from the search text and its shared search selection. The
		// returned fields, selection, arguments and sort order go unchanged to getContacts.
		ClSqlDatabase.QueryInfo queryInfo = App.DB.getContactSearchQuery(sFields, sSearchText, App.DB.getSearchSelection(), Locale.getDefault().getLanguage(), null);
		Cursor cursor = App.DB.getContacts(queryInfo.m_sFields, queryInfo.m_sSelection, queryInfo.m_sSelectionArgs, queryInfo.m_sSortOrder);
		// A null cursor leaves the group empty, but its header is still set below with a count of
		// 0.
		if (cursor != null) {
			boolean bInCursor = cursor.moveToFirst();
			while (bInCursor) {
				SearchResult record = new SearchResult();
				record.Type = group.Type;
				record.ID   = cursor.getLong(0);
				record.Name = cursor.getString(1);
				if (record.Name == null || record.Name.length() == 0)
					record.Name = cursor.getString(2);
				else
					record.Description = cursor.getString(2);
				if (record.Description == null || record.Description.length() == 0)
					record.Description = cursor.getString(3);
				if (record.Description == null || record.Description.length() == 0)
					record.Description = cursor.getString(4);

				group.Records.add(record);
				bInCursor = cursor.moveToNext();
			}
			cursor.close();
		}
		// The header comes from a format string resource filled with the number of rows read.
		group.Name = Utility.getString(getContext().getString(R.string.side_search_contacts_results), Integer.toString(group.Records.size()));
		
		return group;
    }
    
    private SearchGroup getSearchEvents(String sSearchText) {
    	SearchGroup group = new SearchGroup();

		ClxSimpleDateFormat sdfDate     = ClxSimpleDateFormat.getDateFormat(getContext());
		ClxSimpleDateFormat sdfTime     = ClxSimpleDateFormat.getTimeFormat(getContext());
		ClxSimpleDateFormat sdfLongDate = ClxSimpleDateFormat.getDateFormat(getContext());
		
    	group.Type = 2;

		String[] sFields = {
				"_id",
				"subject",
				"startTimestampUTC",
				"private",
				"allDay",
				"location",
				"localTime",
				"eventTZ"
			};
		ClSqlDatabase.QueryInfo queryInfo = App.DB.getEventSearchQuery(sFields, sSearchText, App.DB.getSearchSelection(), Locale.getDefault().getLanguage(), null);
		Cursor cursor = App.DB.getEvents(queryInfo.m_sFields, queryInfo.m_sSelection, queryInfo.m_sSelectionArgs, queryInfo.m_sSortOrder);
		if (cursor != null) {
			boolean bInCursor = cursor.moveToFirst();
			while (bInCursor) {
				SearchResult record = new SearchResult();
				record.Type = group.Type;
				
			    long lAllDay            = cursor.getLong(4);
			    long lStartTimestampUTC = cursor.getLong(2);
			    String sEventTimeZone   = cursor.getString(7);
			    
				// Handle if we need to use local time
		    	int     iLocalTime    = cursor.getInt(6);
		    	boolean bUseLocalTime = false;
		    	
		    	if (App.usePhoneLocalTimeHomeTZOnly()) {
		    		if (iLocalTime == 1 ||
		    			iLocalTime == 3)
		    		bUseLocalTime = true;
		    	} else
		    		bUseLocalTime = App.usePhoneLocalTime();
		    	
		    	// Starts as the UTC timestamp and changes only for a timed event whose zone
		    	// differs from the device's default zone.
		    	long lStartTimestampLocal = lStartTimestampUTC;
		    	// When using phone local time, move a timed event into its own time zone keeping the clock time
		    	if (lAllDay == 0 && bUseLocalTime && !sEventTimeZone.equalsIgnoreCase(TimeZone.getDefault().getID()))
		    		lStartTimestampLocal = ClSqlDatabase.changeTimeZoneAndKeepTime(lStartTimestampUTC, sEventTimeZone);
			    
				record.ID          = cursor.getLong(0);
				record.Name        = cursor.getString(1);
				// A timed event shows its date and time, and an all-day event only the date from
				// sdfLongDate.
				if (lAllDay == 0)
					record.Description = sdfDate.format(lStartTimestampLocal) + " " + sdfTime.format(lStartTimestampLocal);
				else
					record.Description = sdfLongDate.format(lStartTimestampLocal);
				
				group.Records.add(record);
				bInCursor = cursor.moveToNext();
			}
			cursor.close();
		}
		group.Name = Utility.getString(getContext().getString(R.string.side_search_calendar_results), Integer.toString(group.Records.size()));
		
		return group;
    }
    
    private SearchGroup getSearchTasks(String sSearchText) {
    	SearchGroup group = new SearchGroup();
    	
		// The preference defaults to 1, so completed tasks are included unless another value has
		// been stored.
		boolean bSearchCompletedTasks = (App.getPrefLong("searchCompletedTasks", 1) == 1);
		ClxSimpleDateFormat sdfDate = ClxSimpleDateFormat.getDateFormat(getContext());

		group.Type = 3;

		String[] sFields = {
				"_id",
				"subject",
				"private",
				"location",
				"startTimestamp",
				"startDate2"
				};
		ClSqlDatabase.QueryInfo queryInfo = App.DB.getTaskSearchQuery(sFields, sSearchText, App.DB.getSearchSelection(), bSearchCompletedTasks, Locale.getDefault().getLanguage(), null);
		Cursor cursor = App.DB.getTasks(queryInfo.m_sFields, queryInfo.m_sSelection, queryInfo.m_sSelectionArgs, queryInfo.m_sSortOrder);
		if (cursor != null) {
			boolean bInCursor = cursor.moveToFirst();
			while (bInCursor) {
				SearchResult record = new SearchResult();
				record.Type = group.Type;
				
				record.ID            = cursor.getLong(0);
				record.Name          = cursor.getString(1);
				String sLocation     = cursor.getString(3);
				long lStartTimestamp = cursor.getLong(4);
				// A zero timestamp counts as no date and stays null instead of being formatted.
				String sStartTimestamp = null;
				if (lStartTimestamp != 0)
					sStartTimestamp = sdfDate.format(lStartTimestamp);
				long lStartDate2 = cursor.getLong(5);
				String sStartDate2 = null;
				if (lStartDate2 != 0)
					sStartDate2 = sdfDate.format(lStartDate2);
				// Description is the start date, else the startDate2 date, then the location after
				// a space. With no start date, a startDate2 and the location "Room 4" it becomes
				// that date, a space and "Room 4"; with no dates and no location it stays "".
				record.Description = "";
				if (sStartTimestamp != null && sStartTimestamp.length() > 0)
					record.Description = sStartTimestamp;
				else
					if (sStartDate2 != null && sStartDate2.length() > 0)
						record.Description = sStartDate2;
				if (sLocation != null && sLocation.length() > 0) {
					if (record.Description.length() > 0)
						record.Description += " ";
					record.Description += sLocation;
				}
				
				group.Records.add(record);
				bInCursor = cursor.moveToNext();
			}
			cursor.close();
		}
		group.Name = Utility.getString(getContext().getString(R.string.side_search_tasks_results), Integer.toString(group.Records.size()));
		
		return group;
    }
    
    /**
     * Memos fill only the subject, so their Description stays null.
     */
    private SearchGroup getSearchMemos(String sSearchText) {
    	SearchGroup group = new SearchGroup();
    	group.Type = 4;
    	
		String[] sFields = {
				"_id",
				"subject",
				"private"
			};
		ClSqlDatabase.QueryInfo queryInfo = App.DB.getMemoSearchQuery(sFields, sSearchText, App.DB.getSearchSelection(),  Locale.getDefault().getLanguage(), null);
		Cursor cursor = App.DB.getMemos(queryInfo.m_sFields, queryInfo.m_sSelection, queryInfo.m_sSelectionArgs, queryInfo.m_sSortOrder);
		if (cursor != null) {
			boolean bInCursor = cursor.moveToFirst();
			while (bInCursor) {
				SearchResult record = new SearchResult();
				record.Type = group.Type;
				record.ID   = cursor.getLong(0);
				record.Name = cursor.getString(1);	
				
				group.Records.add(record);
				bInCursor = cursor.moveToNext();
			}
			cursor.close();
		}
		group.Name = Utility.getString(getContext().getString(R.string.side_search_memos_results), Integer.toString(group.Records.size()));
		
		return group;
    }
    
    /**
     * Searches any TableBase table: the table supplies the record type and the cursor, and the
     * caller supplies the header format. Column 0 is read as the ID and column 1 as the name.
     */
    private SearchGroup getSearchTableBase(String sSearchText, TableBase tbBase, String sResultsFormat) {
    	SearchGroup group = new SearchGroup();
    	group.Type = tbBase.getRecordType();
    	
		Cursor cursor = tbBase.getSearchResults(getContext(), sSearchText, App.DB.getSearchSelection(), Locale.getDefault().getLanguage(), null);
		if (cursor != null) {
			boolean bInCursor = cursor.moveToFirst();
			while (bInCursor) {
				SearchResult record = new SearchResult();
				record.Type = group.Type;
				record.ID   = cursor.getLong(0);
				record.Name = cursor.getString(1);

				group.Records.add(record);
				bInCursor = cursor.moveToNext();
			}
			cursor.close();
		}
		group.Name = Utility.getString(sResultsFormat, Integer.toString(group.Records.size()));
    	
    	return group;
    }

    /**
     * Expands each group of the current adapter in turn and does nothing when the list or its
     * adapter is missing.
     */
    protected void expandAllGroups() {
    	ExpandableListView expListView = getExpandableListView();
    	if (expListView != null) {
			ExpandableListAdapter adapterList = getExpandableListAdapter();
			if (adapterList != null) {
		        int nCount = adapterList.getGroupCount();
		        for (int i = 0; i < nCount; i++)
		        	expListView.expandGroup(i);
			}
    	}
    }

    private ExpandableListView getExpandableListView() {
    	return (ExpandableListView)findViewById(R.id.expandableListViewSearch);
    }

    private ExpandableListAdapter getExpandableListAdapter() {
    	return getExpandableListView().getExpandableListAdapter();
    }

    /**
     * Record has been selected, open it in its view activity
     */
	private void onRecordClicked(SearchResult record) {              
		// The record type picks the activity and the base content URI; a type with no case leaves
		// the intent null, and the click does nothing. The data URI is the base with the ID
		// appended, so ID 42 becomes the base URI followed by /42.
		Intent cIntent = null;
		Uri    uriBase = null;
		long   lID     = record.ID;
		
	    String sSearchText = ((EditText)findViewById(R.id.editTextSearch)).getText().toString();

		switch (record.Type) {
		default: break;
		case 1:
			cIntent = new Intent(getContext(), ContactViewActivity.class);
			uriBase = CL_Tables.ClxContacts.CONTENT_URI;
			break;
		case 2:
			cIntent = new Intent(getContext(), EventViewActivity.class);
			uriBase = CL_Tables.Events.CONTENT_URI;
			// The event ID is passed through SearchableActivity.getFirstInternalEventId before it
			// goes into the URI.
			if (record.Type == 2)
				lID = SearchableActivity.getFirstInternalEventId(lID); 
			break;
		case 4:
			cIntent = new Intent(getContext(), MemoViewActivity.class);
			uriBase = CL_Tables.Memos.CONTENT_URI;
			break;
		case 3:
			cIntent = new Intent(getContext(), TaskViewActivity.class);
			uriBase = CL_Tables.Tasks.CONTENT_URI;
			break;
		case 6:
			cIntent = new Intent(getContext(), ExpenseViewActivity.class);
			uriBase = Expenses.CONTENT_URI;
			break;
		case 7:
			cIntent = new Intent(getContext(), HistoryViewActivity.class);
			uriBase = History.CONTENT_URI;
			break;
	    // The PlanPlus types open edit activities, though the intent action is still ACTION_VIEW.
	    case 1010:
			cIntent = new Intent(getContext(), MissionsEditActivityPlanPlus.class);
	    	uriBase = Missions.CONTENT_URI;
	    	break;
	    case 1011:
			cIntent = new Intent(getContext(), ValuesEditActivityPlanPlus.class);
	    	uriBase = Values.CONTENT_URI;
	    	break;
		}
		
		if (cIntent != null) {
			cIntent.setData(Uri.withAppendedPath(uriBase, Long.toString(lID)));
			cIntent.setAction(Intent.ACTION_VIEW);
	    	cIntent.putExtra("extraLaunchedFromSearch", true);
	    	// extraLaunchedFromSearch is always sent; the search text is added only when the field
	    	// is not empty.
	    	if (sSearchText != null && sSearchText.length() > 0)
	    		cIntent.putExtra("extraSearchText", sSearchText);
			getContext().startActivity(cIntent);
		}
	}

	private void onSearchTextChanged() {
    	updateSearchIcon(false);
	}
	
	/**
	 * Stores the mode and swaps the icon: search_close in clear mode, white_search otherwise.
	 */
	private void updateSearchIcon(boolean bIsSearchClear) {
    	m_bIsSearchClear = bIsSearchClear;
    	((ImageView)findViewById(R.id.imageViewSideSearchSearch)).setImageResource((bIsSearchClear) ? R.drawable.search_close : R.drawable.white_search);
	}

	/**
	 * Takes effect on the next search; results already shown stay as they are.
	 */
	public void setRecordType(int iRecordType) {
		m_iRecordType = iRecordType;
	}
}
