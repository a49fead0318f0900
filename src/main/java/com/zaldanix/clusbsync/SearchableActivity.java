/*
 * Runs the app's search screen: a typed query is trimmed and run through App.DB.searchDatabase,
 * and the result cursor is shown as a list through a SimpleCursorAdapter. A tapped row, a VIEW
 * intent or a single voice-search hit becomes a content URI whose last segment holds "type/id",
 * and onView maps that to one of the item view activities. The activity owns the current result
 * cursor: a replaced cursor is closed after the new adapter is installed, and the last one is
 * closed in onDestroy. Event hits are first converted to an internal event id, building the
 * internal table for that event when needed.
 */
package com.zaldanix.clusbsync;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class SearchableActivity extends BaseListActivity
{
	private static final String TAG                  = "SearchableActivity";
	public static final String SEARCH_ACTION         = "com.google.android.gms.actions.SEARCH_ACTION";

    private SimpleCursorAdapter m_cAdapter        = null;
    private Cursor              m_cCursor         = null;
    private String[]            m_sFrom           = null;
    private int[]               m_iTo             = null;
    private String              m_sSearchText     = null;
    private ClxSimpleDateFormat m_cDateFormatUTC  = null;
    private ClxSimpleDateFormat m_cTimeFormatUTC  = null;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

        // When App.initialize fails and encryption is in use, only the view and password dialog
        // are set up; onCreate returns before the intent is read or the UTC formats are created.
        if (!App.initialize(this) && ClSqlDatabase.useEncryption(getContext()))
        {
        	initializeView();
        	
            // Show dialog asking for DB_ENCRYPTION_KEY
            verifyEncryptionPassword();                                                         
            return;
        }

		Intent intent = getIntent();
		String sAction = intent.getAction();
		
		m_cDateFormatUTC = ClxSimpleDateFormat.getDateFormat(this);
		m_cTimeFormatUTC = ClxSimpleDateFormat.getTimeFormat(this);
		m_cDateFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
		m_cTimeFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		// Actions are compared case-insensitively; a VIEW intent starts the item's view activity
		// and then finishes this one at once.
		if ( sAction.equalsIgnoreCase("android.intent.action.SEARCH") ) 
		{        
			// Special processing of text query
			String sSearchQuery = intent.getStringExtra(SearchManager.QUERY);
			showSearchQuery(sSearchQuery);
		}
		else if (sAction.equalsIgnoreCase("android.intent.action.VIEW")) 
		{        
			onView(intent.getData());
			finish();
		}
		else if (sAction.equalsIgnoreCase(SEARCH_ACTION)) 
        {
    		Log.logIntent(intent, "SearchableActivity.onCreate()");
			onVoiceSearch(intent);
        }
	}

	
	@Override
	protected void onDestroy()
	{
		if (m_cCursor != null)
		{
			m_cCursor.close();
			m_cCursor = null;
		}
		super.onDestroy();
	}

	
	@Override
	protected void initializeView() 
	{
		super.initializeView();
		setContentView(R.layout.search_list);
		TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, TitleBarHelper.APPLICATION_SEARCH);
	}

	
    /**
     * Does nothing without a database or with null search text. The new cursor is queried and
     * bound before the old one is closed, so the list never holds a closed cursor.
     */
    private void updateSearch() 
    {
    	if (App.DB == null)
    		return;
    	
    	if (m_sSearchText != null)
    	{
	        // The suggest_* columns of each result row are bound, in order, to the two text views
	        // and the picture of R.layout.search_item.
	        m_sFrom = new String[] { "suggest_text_1", "suggest_text_2", "suggest_icon_1" };
	        m_iTo   = new int[] { R.id.TextView01, R.id.TextView02, R.id.ImageViewPicture};
	        Cursor cOldCursor = m_cCursor;
	        m_cCursor = App.DB.searchDatabase(m_sSearchText, this, getLanguage(), null);
	        setListAdapter( m_cAdapter = new SimpleCursorAdapter(this, R.layout.search_item, m_cCursor, m_sFrom, m_iTo) );
	        if (cOldCursor != null)
	        	cOldCursor.close();
    	}
    }

    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // Position the cursor to the corresponding row in the result set
        m_cCursor.moveToPosition(position);
        
        // Column 3 is read by position and holds the "type/id" data; encoding turns "2/342" into
        // "2%2F342", so it stays one path segment that onView decodes back.
        String sIntentData = m_cCursor.getString(3);
        sIntentData = Uri.encode(sIntentData);
        
        onView(Uri.withAppendedPath(Uri.parse("content://com.zaldanix.clusbsync.SearchProvider/items/"), sIntentData));
    }

    
    /**
     * Returns column 0 of the first internal-event row for this master id, ordered by displayDay,
     * or 0 when the database is missing or none is found. On a first miss the event row is loaded,
     * the internal table is built for one day from its start time, and the lookup runs again.
     */
    public static long getFirstInternalEventId(long lId)
    {
        if (App.DB == null)
        	return 0;
        
        long lInternalId = 0;
        Cursor c = null;
        long lStartTime = 0;
        long lEndTime = 0;
        
		Calendar calendar = Calendar.getInstance();

        String[] sArgs      = new String[1];
		sArgs[0] = Long.toString(lId);
		
    	String sOrder = "displayDay";
    	c = App.DB.getInternalEvents(CL_Tables.InternalEvents.INTERNALEVENTS_FIELDS_JOINED, "master_id=?", sArgs, sOrder);
		if (c != null)
		{
			if (c.moveToFirst())
				lInternalId = c.getLong(0);
			c.close();
		}
		
		if (lInternalId == 0) {
	    	// The event may not be in the database, search the original event list
	        c = App.DB.getEvent(lId);
	        if (c != null) {
    			if (c.moveToFirst())
    			{
    				// Set the start and end time to one day
   					lStartTime = c.getLong(3);
   					// The window runs from the start time (column 3) to the same time one calendar
   					// day later in the default time zone, e.g. a start of 0 gives an end of
   					// 86,400,000 ms in UTC.
   					calendar.setTimeInMillis(lStartTime);
   					calendar.add(Calendar.DAY_OF_MONTH, 1);
   					lEndTime = calendar.getTimeInMillis();
    			}
    			App.DB.buildInternalTableFromCursor(c, lStartTime, lEndTime, false);
    			c.close();
	        }
	        
	        // Search the internal events again
	    	c = App.DB.getInternalEvents(CL_Tables.InternalEvents.INTERNALEVENTS_FIELDS_JOINED, "master_id=?", sArgs, sOrder);
			if (c != null)
			{
				if (c.moveToFirst())
					lInternalId = c.getLong(0);
				c.close();
			}
		}
		
		return lInternalId;    	
    }
    
	protected void onView(Uri uri)
	{
		onView(uri, false);
	}

	
	/**
	 * Returns quietly for a null URI or fewer than two path segments. Parts that are not numbers
	 * make the parse calls throw NumberFormatException.
	 */
	protected void onView(Uri uri, boolean bLaunchTTS)
	{
		Intent 	 intent       = null;

		if (uri == null) {
			return;
		}
		
		List<String> pathSegments = uri.getPathSegments();
		if (pathSegments == null) {
			return;
		}
		
		int iSegments = pathSegments.size();
		if (iSegments < 2) {
			return;
		}
		
		// Get the last segment which holds the type and id of the item (i.e. "2/342")
        String sQuery = Uri.decode(pathSegments.get(iSegments - 1));
    	// The decoded segment "cldebug" opens the debug options instead of an item.
    	if (sQuery.equalsIgnoreCase("cldebug") == true) {
    		startActivity(new Intent(this, DebugOptionsActivity.class));
    		return;
    	}

        String[] sSearchParts = sQuery.split("/");
        
		int		iType = 0;
		long	lID   = 0;
		// Only an exact "type/id" pair is parsed; anything else leaves type 0, which starts no
		// activity.
		if (sSearchParts != null && sSearchParts.length == 2) {
			lID 	= Long.parseLong(sSearchParts[1]);
			iType   = Integer.parseInt(sSearchParts[0]);
		}
		    		
        // Type 1 is contacts, 2 events, 3 tasks, 4 memos, 6 expenses and 7 history; any other type
        // leaves intent null, e.g. "2/342" opens EventViewActivity on the events URI.
        switch (iType) {
        	case 1:
                intent = new Intent(this, ContactViewActivity.class);
                uri    = CL_Tables.ClxContacts.CONTENT_URI;
                break;
        	case 2:     
        		intent = new Intent(this, EventViewActivity.class);
        		uri    = CL_Tables.Events.CONTENT_URI;
        		break;
        	case 4:
                intent = new Intent(this, MemoViewActivity.class );
                uri    = CL_Tables.Memos.CONTENT_URI;
                break;
        	case 7:
        		intent = new Intent(this, HistoryViewActivity.class);
        		uri    = History.CONTENT_URI;
        		break;
        	case 3:
                intent = new Intent(this, TaskViewActivity.class);
                uri    = CL_Tables.Tasks.CONTENT_URI;
                break;
        	case 6: 
        		intent = new Intent(this, ExpenseViewActivity.class);
        		uri    = Expenses.CONTENT_URI;
                break;
        }
        
        // Events open by their internal event id, which may come back as 0.
        if (iType == 2)
        	lID = getFirstInternalEventId(lID);
    		
        if (intent != null) {
        	// The shared flag is set before the view activity starts.
        	SearchProvider.LAUNCHED_SEARCH = true;
        	uri = Uri.withAppendedPath(uri, Long.toString(lID));
            intent.setData(uri);
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra("extraLaunchedFromSearch", true); // Tell the view activity that we came from search
            
            // The activity's own trimmed query wins; without one, the last text given to the
            // search provider is passed instead.
            if (m_sSearchText != null && m_sSearchText.length() > 0)
                intent.putExtra("extraSearchText", m_sSearchText);
            else
                intent.putExtra("extraSearchText", SearchProvider.LAST_SEARCH); // Use the search text that was fed to the search provider
            
            if (bLaunchTTS == true)
            	intent.putExtra("extraLaunchTTS", true);
            
            startActivity(intent); 
        }
	}

	
	/**
	 * A null intent or an empty query shows an empty search list; a missing database only logs.
	 * Exactly one hit shows the list and then opens that item with text-to-speech; any other count
	 * just shows the list.
	 */
	private void onVoiceSearch(Intent intent)
	{
		if (intent == null) {
			showSearchQuery("");
			return;
		}
		
		if (App.DB == null)
		{
			Log.d(TAG, "onVoiceSearch() DB is not available");
			return;
		}
		
		Cursor cItems        = null;
		String sSearchString = intent.getStringExtra(SearchManager.QUERY);

		if (sSearchString == null || sSearchString.length() == 0) {
			showSearchQuery("");
			return;
		}
		
		Log.d(TAG, "onVoiceSearch(" + sSearchString + ")");
    	// This cursor is used only for the count and the single row, and is closed at the end;
    	// showSearchQuery runs its own query for the list.
    	cItems = App.DB.searchDatabase(sSearchString, getContext(), getLanguage(), null);
		
		if (cItems != null) {
			if (cItems.getCount() == 1) {
				showSearchQuery(sSearchString);
				
				if (cItems.moveToFirst()) {
					// Get the intent data column that was created in the search provider
					int iColumn = cItems.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
					if (iColumn >= 0) {
			        	String sIntentData = cItems.getString(iColumn);
			        	sIntentData = Uri.encode(sIntentData);
				        
				        // Launch the view activity telling it to launch the TTS engine
				        onView(Uri.withAppendedPath(Uri.parse("content://com.zaldanix.clusbsync.SearchProvider/items/"), sIntentData), true);
					}
				}
			} 
			else
				showSearchQuery(sSearchString);
			
			cItems.close();
		}
	}
	
	
	/**
	 * Sets the content view again on every call; null text stays null, so updateSearch then leaves
	 * the list unchanged.
	 */
	private void showSearchQuery(String sQuery)
	{
		initializeView();
		
		m_sSearchText = sQuery;
		if (m_sSearchText != null)
			m_sSearchText = m_sSearchText.trim();
		
		updateSearch();
	}    		
		
	
	/**
	 * Joins the stored language and country prefs, e.g. "en" and "US" give "en-US"; without a
	 * country only the language is returned, and null when the database or language pref is
	 * missing.
	 */
	@Override
	protected String getLanguage()
	{
		if (App.DB == null)
			return null;
		
		String sLang = App.DB.getPrefStr("languageCode", null);
    	String sCountry = App.DB.getPrefStr("languageCountry", null);
		
    	if (sLang != null && sCountry != null && sCountry.length() > 0)
    		sLang += "-" + sCountry;
    	
    	return sLang;
	}

	
	@Override
	protected int getEditLayoutId()
	{
		return 0;
	}

	
	@Override
	protected int getViewLayoutId()
	{
		return 0;
	}

	
	@Override
	protected void refreshList(boolean forSearch)
	{
	}
}
