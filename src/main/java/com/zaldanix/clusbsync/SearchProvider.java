/*
 * Serves the app's search results and search-suggestion rows to Android's search framework as a
 * read-only content provider. A UriMatcher maps each incoming URI to one of four codes. query
 * checks for at least two characters of search text, borrows App.DB when needed and sends each
 * code to a helper that calls the database's search methods. Static fields hold search state: the
 * last query text, the first record type and a category filter feed each search, and runLastSearch
 * replays the last local search and clears them. Without a valid database, only the text "cldebug"
 * yields a row.
 */
package com.zaldanix.clusbsync;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;

public class SearchProvider extends ContentProvider {
    public static final String TAG = "SearchProvider";

    public static final String AUTHORITY = "com.zaldanix.clusbsync.SearchProvider";
    public static final String ITEMS_MIME_TYPE = "vnd.android.cursor.dir/vnd.zaldanix.clusbsync.searchprovider";
    public static final String ITEM_MIME_TYPE = "vnd.android.cursor.item/vnd.zaldanix.clusbsync.searchprovider";    
    /**
     * Both use the framework's suggestion subtype, as a list type for suggestions and a
     * single-item type for shortcut refreshes.
     */
    public static final String SUGGEST_MIME_TYPE = "vnd.android.cursor.dir/" + SearchManager.SUGGEST_MIME_TYPE;
    public static final String SHORTCUT_MIME_TYPE = "vnd.android.cursor.item/" + SearchManager.SUGGEST_MIME_TYPE;
 
    // UriMatcher stuff
    public static final int SEARCH_ITEMS = 1;
    public static final int GET_ITEM = 2;
    public static final int SUGGEST_ITEMS = 3;
    public static final int REFRESH_SHORTCUT = 4;
    
    /**
     * Null until a valid App.DB is seen; query retries attaching and reopening it on every call.
     */
    protected ClSqlDatabase m_cDB = null;
    
    // UriMatcher stuff
    protected static final UriMatcher URI_MATCHER = buildURIMatcher();

	// Search parameters
    public static String         LAST_SEARCH          = null;
    /**
     * runLastSearch needs both LAUNCHED_SEARCH and LOCAL_SEARCH true and resets both afterwards.
     */
    public static boolean        LAUNCHED_SEARCH      = false;
    public static boolean        LOCAL_SEARCH         = false;
    /**
     * 0 means no type was chosen; any other value is placed first in the list built by
     * getSearchTypes.
     */
    public static int            FIRST_RECORD_TYPE_SEARCH = 0;
    public static String[]       CATEGORY_FILTER      = null;

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/dictionary");
    public static final String SUGGEST_URI_PATH_SHORTCUT = "search_suggest_shortcut";

	public static final String EXTRA_LAUNCHED_FROM_SEARCH = "extraLaunchedFromSearch"; // boolean
	public static final String EXTRA_LOCAL_SEARCH = "extraLocalSearch"; // boolean
	public static final String EXTRA_SEARCH_TEXT = "extraSearchText"; // string
	public static final String EXTRA_CATEGORY_FILTERS = "extraCategoryFilters"; // string[]
    
	@Override
	public String getType(Uri uri) 
	{
        switch (URI_MATCHER.match(uri)) 
        {
	        case SEARCH_ITEMS:
	            return ITEMS_MIME_TYPE;
	        case GET_ITEM:
	            return ITEM_MIME_TYPE;
	        case SUGGEST_ITEMS:
	        	return SUGGEST_MIME_TYPE;
	        case REFRESH_SHORTCUT:
	        	return SHORTCUT_MIME_TYPE;
	        default:
	            throw new IllegalArgumentException("Unknown URI " + uri);
	    }
	}

	@Override
	public boolean onCreate() 
	{
		// If the App database open successfully we will use it.
		if(App.DB!=null && App.DB.mOpenValidDb==true)
			m_cDB = App.DB;
		
		// Returns true even when no database is open, so the provider still loads and query
		// attaches App.DB later.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
		String[] selectionArgs, String sortOrder)
	{
	    Cursor cReturn = null;
	
	    // For text searches, no search text, or text of one character or less, returns no cursor.
	    // For example "a" returns null and "ab" is searched.
	    final int iMatch = URI_MATCHER.match(uri);
	    // GET_ITEM and REFRESH_SHORTCUT read the URI, not the text. Every other code, including an
	    // unmatched URI, returns null here on short text before reaching the unknown-URI
	    // exception.
	    final boolean bNeedsText = iMatch!=GET_ITEM && iMatch!=REFRESH_SHORTCUT;
	    if(bNeedsText && (selectionArgs==null || selectionArgs.length < 1))
	    	return null;
	    
	    if(bNeedsText && (selectionArgs[0]==null || selectionArgs[0].length()<= 1))
	    	return null;

		// Borrow App.DB if nothing is held, try to reopen a held database that is not valid, and
		// if that still fails while App.DB is valid, switch to App.DB.
		if(m_cDB==null && App.DB!=null)
			m_cDB = App.DB;
		
		if(m_cDB!=null && m_cDB.mOpenValidDb==false)
			m_cDB.onCreate();
		
		if(m_cDB!=null && m_cDB.mOpenValidDb==false && 
		   App.DB!=null && App.DB.mOpenValidDb==true)
			m_cDB = App.DB;
		
		if(m_cDB!=null && m_cDB.mOpenValidDb==true)
		{
			m_cDB.cachePrefs(); // Make sure the db Prefs are loaded
			
			final int match = URI_MATCHER.match(uri);
			switch (match)
			{
		    	case SEARCH_ITEMS:
		    		if(selectionArgs!=null && selectionArgs.length > 0)
		    			cReturn = getItems(selectionArgs[0]);
		
		            break;
		
		        case SUGGEST_ITEMS:
		        	if(selectionArgs!=null && selectionArgs.length > 0)
		    			cReturn = getSuggestions(selectionArgs[0]);
		
		            break;
		
		        case GET_ITEM:
		        	cReturn = getItem(uri);
		            break;

		        case REFRESH_SHORTCUT:
		        	cReturn = refreshShortcut(uri);
		            break;

		        default:
		            throw new IllegalArgumentException("Unknown Uri: " + uri);
			}
		}
		else if(selectionArgs!=null && selectionArgs.length > 0 && "cldebug".equalsIgnoreCase(selectionArgs[0]))
		{
			// Reached only when no valid database is held and the first argument equals "cldebug"
			// in any letter case. Both text codes then return one fixed row whose intent data id
			// is "cldebug".
			int match = URI_MATCHER.match(uri);
			
			switch (match)
			{
		    case SUGGEST_ITEMS:
		    case SEARCH_ITEMS:
		    	// Column order must match the add calls on the row builder below: id, two text
		    	// lines, intent data id, then icon resource.
		    	String[] columns = new String[5];
		    	columns[0] = "_id";
		    	columns[1] = SearchManager.SUGGEST_COLUMN_TEXT_1;
		    	columns[2] = SearchManager.SUGGEST_COLUMN_TEXT_2;
		    	columns[3] = SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID;
		    	columns[4] = SearchManager.SUGGEST_COLUMN_ICON_1;
		    	
		        	MatrixCursor matrixCursor = new MatrixCursor(columns, 1);
		        	cReturn = matrixCursor;
		        
		        	// Single row that opens the debug options
			    	MatrixCursor.RowBuilder builder = matrixCursor.newRow();
			    	builder.add(Integer.valueOf(0));
			    	builder.add("CL Debug");
			    	builder.add("Debug Options");
			    	builder.add("cldebug");
			    	builder.add(Integer.valueOf(R.drawable.main_settings));
			    break;
	
	        case GET_ITEM:
	        	cReturn = getItem(uri);
	            break;
	
	        default:
	            throw new IllegalArgumentException("Unknown Uri: " + uri);
			}
		}
	    
	    return cReturn;
	}

	protected static UriMatcher buildURIMatcher() 
	{
		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	
	    // Maps searchitems to SEARCH_ITEMS and searchitems/<digits> to GET_ITEM; the suggest and
	    // shortcut paths match with or without one trailing segment.
	    matcher.addURI(AUTHORITY, "searchitems",  SEARCH_ITEMS);
	    matcher.addURI(AUTHORITY, "searchitems/#",GET_ITEM);

        // Handle "Search Suggest" search requests
	    matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SUGGEST_ITEMS);
	    matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SUGGEST_ITEMS);
	    matcher.addURI(AUTHORITY, SUGGEST_URI_PATH_SHORTCUT, REFRESH_SHORTCUT);
	    matcher.addURI(AUTHORITY, SUGGEST_URI_PATH_SHORTCUT + "/*", REFRESH_SHORTCUT);
	
	    return matcher;

	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) 
	{
		// The provider is read-only, so update, delete and insert all throw.
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) 
	{
		throw new UnsupportedOperationException();
	}
	
	protected Cursor getSuggestions( String query ) 
	{
	    if(m_cDB==null)
	    	return null;
	    
	    // Kept so runLastSearch can replay this text later.
	    LAST_SEARCH = query;
	    
	    // Search
	    Cursor cReturn = m_cDB.searchDatabase(query, this.getContext(), getSearchTypes(), getLanguage(), getCategoryFilter());
	    return cReturn;
	}
	
	protected Cursor getItem(Uri uri) 
	{
	    if(m_cDB==null)
	    	return null;
	    
        // get the record id from the uri
		long lId = Long.parseLong(uri.getLastPathSegment());
	    Cursor cursor = m_cDB.getSearchItem(1, lId);
	    return cursor;
	}

	protected Cursor getItems(String query) 
	{
	    if(m_cDB==null)
	    	return null;

	    LAST_SEARCH = query;

	    // Search
	    Cursor cReturn = m_cDB.searchDatabase(query, this.getContext(), getSearchTypes(), getLanguage(), getCategoryFilter());
	    return cReturn;
	}
	
	protected short[] getSearchTypes()
	{
		ArrayList<Short> arrTypes = new ArrayList<Short>();
		// searchMode defaults to 1 when the preference is unset.
		long lDefaultType = App.getPrefLong("searchMode", 1);
		
		// Always add the first record type selected by the user
		if(FIRST_RECORD_TYPE_SEARCH!=0)
			arrTypes.add((short)FIRST_RECORD_TYPE_SEARCH);
		
		int i = 0;
		// Example: FIRST_RECORD_TYPE_SEARCH 3 with searchMode 1 gives [3]. With searchMode 0 it
		// gives 3, then every other ALL_TYPES entry in order. With FIRST_RECORD_TYPE_SEARCH 0 it
		// gives every ALL_TYPES entry not equal to 0.
		if(FIRST_RECORD_TYPE_SEARCH==0 || lDefaultType==0)
		{
			// Add the remaining types if the user didn't select one
			// or if the search mode is 0.
			for(i = 0; i < CL_Tables.ALL_TYPES.length; i++)
			{
				if(FIRST_RECORD_TYPE_SEARCH!=CL_Tables.ALL_TYPES[i])
					arrTypes.add(CL_Tables.ALL_TYPES[i]);
			}
		}
		
		// Copies into a primitive array, unboxing each Short.
		short[] arrTypesShort = new short[arrTypes.size()];
		for(i = 0; i < arrTypesShort.length; i++)
			arrTypesShort[i] = arrTypes.get(i);
		
		return arrTypesShort;
	}
	
	public static class SearchParameters
	{
		public String   Selection    = null;
		public String[] CategoryFilter = null;
	}
	
	public static void runLastSearch(Context cContext)
	{
		// Runs once per launched local search: all static search state is reset after starting, so
		// a repeat call does nothing until those fields are set again.
		if(LAUNCHED_SEARCH && LOCAL_SEARCH && LAST_SEARCH!=null && LAST_SEARCH.length() > 0)
		{
    		SearchManager searchManager = (SearchManager)cContext.getSystemService(Context.SEARCH_SERVICE);

    		// Opens the search UI prefilled with the last text, unselected, aimed at
    		// SearchableActivity as a local rather than global search.
    		searchManager.startSearch(LAST_SEARCH, false,new ComponentName(cContext, SearchableActivity.class), null, false);
			LAUNCHED_SEARCH = false;
			LAST_SEARCH = null;
			LOCAL_SEARCH = false;
			FIRST_RECORD_TYPE_SEARCH = 0;
			CATEGORY_FILTER = null;
		}
	}
	
    protected String getLanguage()
    {
    	String sLanguage = null;

    	if(m_cDB==null)
    		return null;
    	
    	// Example: languageCode "en" with languageCountry "US" gives "en-US"; a missing or empty
    	// country gives "en", and a missing code gives null.
    	sLanguage = m_cDB.getPrefStr("languageCode", null);
    	String sCountry = m_cDB.getPrefStr("languageCountry", null);
    	if(sLanguage!=null && sCountry!=null && sCountry.length() > 0)
    		sLanguage += "-" + sCountry;
    	
    	return sLanguage;
    }
	
    protected String[] getCategoryFilter()
    {
    	return CATEGORY_FILTER;
    }

    /**
     * Shortcut refresh requests always get no cursor.
     */
    protected Cursor refreshShortcut(Uri uri)
    {
    	return null;
    }
}
