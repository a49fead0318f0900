/*
 * Lets the user pick a place inside a dialog. It offers a name field with address autocomplete, an
 * address card that opens a manual address editor, and a map image plus a street-view thumbnail
 * that are downloaded and cached as files. setupAddressAutocomplete wires an adapter, a text
 * watcher and an item click listener to the name field. The watcher throttles typing into
 * background searches that post their merged results back through m_handler, and a picked entry is
 * copied into m_cLocation, completed with details when needed, and followed by map downloads.
 * m_cLocation is the one LocationInfo that the inner classes read or write. Callers set the
 * location and listener before show(); onStart loads that location into the views, and onStop
 * reports it with whether OK was pressed.
 */
package com.zaldanix.clusbsync;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldanix.clusbsync.PlacesAutocomplete.PlacesEntry;
import com.zaldanix.ppp.Inet;

import java.util.ArrayList;

import org.json.JSONObject;

public class LocationPickerDialog extends Dialog
{
	public static final String TAG                  = "LocationPickerDialog";
	/**
	 * Height-to-width ratio for map images. getMapDimensions multiplies the usable width by it
	 * (1080 gives (int)712.8 = 712 before scaling), and the placeholder image in loadMap gets the
	 * same proportion.
	 */
	public static final float  MAP_WIDTH_RATIO      = 0.66f;
	private static final boolean GET_DETAILS_IMMEDIATELY = false;
	
	//*********************************************************************************************************************************************************************************************************************************************************************************************************
	public interface LocationPickerDialogListener
	{
		/**
		 * Called from onStop each time the dialog stops, if a listener is set. bOKClicked is true
		 * only when the OK button ran onOK; cLocation is the instance edited during the session,
		 * which the dialog then lets go of by creating a fresh one.
		 */
		public void onResults(boolean bOKClicked, LocationInfo cLocation);
	}
	
	/**
	 * Receives the result in onStop; when it is null, onStop keeps m_cLocation as it is, so the
	 * next show starts from the same data.
	 */
	protected LocationPickerDialogListener m_cLocationPickerDialogListener = null; 
	/**
	 * Set to true only in onOK, and reset to false in onStart and onCancel. A dismiss by back key
	 * or outside touch therefore reports false.
	 */
	protected boolean                      m_bResult                       = false;
	/**
	 * Chooses the powered-by logo and the card theme in onCreate and is handed to the address
	 * dialog. The constructors do not pass it to the Dialog superclass.
	 */
	protected int                          m_iThemeID                      = R.style.CLTheme_Black;
	/**
	 * Created by each constructor with new Handler(), so it is bound to the constructing thread's
	 * Looper. Background threads post all view updates through it, which is why the dialog must be
	 * built on the UI thread.
	 */
	protected Handler                      m_handler                       = null;
	/**
	 * Computed in loadLocation: true when all seven text fields (name, street, city, state, zip,
	 * country, company) are empty. A non-new entry without cached map files triggers getMaps
	 * there.
	 */
	protected boolean                      m_bNewEntry                     = false;
	protected long                         m_lTypeID                       = 0;
	/**
	 * Passed to LocationAddressDialog.setShowCompany each time the address card is tapped.
	 */
	protected boolean                      m_bShowCompany                  = true;
	
	/**
	 * The location being edited. The adapter's search thread reads its coordinates and country
	 * when it runs, the click listener and address dialog write into it, and loadMap captures the
	 * current instance so a download finishes into the object that was current at its start.
	 * setLocation, loadLocation and onStop replace the reference.
	 */
	protected LocationInfo                 m_cLocation                     = new LocationInfo();
	
	//*********************************************************************************************************************************************************************************************************************************************************************************************************
	public static class LocationInfo
	{
		public String Name          = null;
		public String Company       = null;
		public String Street        = null;
		public String City          = null;
		public String State         = null;
		public String Zip           = null;
		public String Country       = null;
		/**
		 * A bare file name inside App.getStorageLocationLocationPictures, built by getMapFileName
		 * from the coordinates and MapType. loadLocation decodes it only if that file exists, so a
		 * stale name falls back to downloading.
		 */
		public String MapFile       = null;
		public String MapFileOther  = null;   // Store other map types here, like STREET VIEW image's file name
		public int    MapType       = PlacesAutocomplete.MAPTYPE_ROADMAP;
		/**
		 * A Longitude and Latitude that are both 0 count as "no coordinates": loadMap then shows
		 * the placeholder instead of downloading, and the search thread sends (0,0) instead of a
		 * position.
		 */
		public double Longitude     = 0;
		public double Latitude      = 0;
		/**
		 * The autocomplete entry last picked. saveToString does not write it, so it is lost across
		 * a save and load.
		 */
		public PlacesEntry Entry    = null;
		/**
		 * Set from the "addressFormat" preference in onStart and onStop. When true,
		 * getLocationText passes bNoState as false even if State is empty.
		 */
		public boolean ForceUSFormat = false;
		
		//****************************************************************************************************************************************************************************************************************************************************************************************************
		public String saveToString()
		{
			// Returns null if building the JSON throws; the exception is only logged.
			String sReturn = null;
			try
			{
				// Android's JSONObject.put drops the key when the value is null, so null string
				// fields are absent from the output, and loadFromString then leaves those fields
				// untouched. A NaN or infinite coordinate makes put throw, so this method returns
				// null.
				JSONObject cJSON = new JSONObject();
				
				cJSON.put("Name", Name);
				cJSON.put("Company", Company);
				cJSON.put("Street", Street);
				cJSON.put("City", City);
				cJSON.put("State", State);
				cJSON.put("Zip", Zip);
				cJSON.put("Country", Country);
				cJSON.put("MapFile", MapFile);
				cJSON.put("MapFileOther", MapFileOther);
				cJSON.put("MapType", MapType);
				cJSON.put("Longitude", Longitude);
				cJSON.put("Latitude", Latitude);
				cJSON.put("ForceUSFormat", ForceUSFormat);
				
				sReturn = cJSON.toString();
			}
			catch(Exception e)
			{
				Log.e(TAG, "LocationInfo.saveToString()", e);
			}
			
			return sReturn;
		}
		//****************************************************************************************************************************************************************************************************************************************************************************************************
		public void loadFromString(String sLocation)
		{
			try
			{
				// Parse failures are caught and logged. Fields assigned before the failing key
				// keep their new values, and the rest keep their old ones.
				JSONObject cJSON = new JSONObject(sLocation);
				
				// Each key is copied only if present, so loading into an instance that already has
				// data merges rather than replaces. For example, JSON without "Company" keeps the
				// current Company.
				if (cJSON.has("Name") == true)
					Name = cJSON.getString("Name");
				
				if (cJSON.has("Company") == true)
					Company = cJSON.getString("Company");
				
				if (cJSON.has("Street") == true)
					Street = cJSON.getString("Street");
				
				if (cJSON.has("City") == true)
					City = cJSON.getString("City");
				
				if (cJSON.has("State") == true)
					State = cJSON.getString("State");
				
				if (cJSON.has("Zip") == true)
					Zip = cJSON.getString("Zip");
				
				if (cJSON.has("Country") == true)
					Country = cJSON.getString("Country");
				
				if (cJSON.has("MapFile") == true)
					MapFile = cJSON.getString("MapFile");
				
				if (cJSON.has("MapFileOther") == true)
					MapFileOther = cJSON.getString("MapFileOther");
				
				if (cJSON.has("MapType") == true)
					MapType = cJSON.getInt("MapType");
				
				if (cJSON.has("Longitude") == true)
					Longitude = cJSON.getDouble("Longitude");
				
				if (cJSON.has("Latitude") == true)
					Latitude = cJSON.getDouble("Latitude");
				
				if (cJSON.has("ForceUSFormat") == true)
					ForceUSFormat = cJSON.getBoolean("ForceUSFormat");
			}
			catch(Exception e)
			{
				Log.e(TAG, "LocationInfo.loadFromString()", e);
			}
		}
		//****************************************************************************************************************************************************************************************************************************************************************************************************
		protected String getLocationText()
		{
			// Includes the company line; this is what setLocationText, updateEditViews and getMaps
			// use.
			return getLocationText(true);
		}
		//****************************************************************************************************************************************************************************************************************************************************************************************************
		protected String getLocationText(boolean bIncludeCompany)
		{
			// bNoState is true when State is null or empty, unless ForceUSFormat overrides it. For
			// example, State "" with ForceUSFormat false passes true, while the same data with
			// ForceUSFormat true passes false. The country is passed in both cases.
			String sCompany = Company;
			String sCountry = Country;
			boolean bNoState = false;
			
			if (Utility.isNullOrEmpty(State) == true)
			{
				sCountry = Country;
				bNoState = true;
			}
			
			// With bIncludeCompany false the company is passed as null, so createFullAddress gets
			// no company line.
			if (bIncludeCompany == false)
				sCompany = null;

			if (ForceUSFormat == true)
				bNoState = false;
			
			return CL_Tables.ClxContacts.createFullAddress(sCompany, Street, City, State, Zip, sCountry, bNoState);
		}
		//****************************************************************************************************************************************************************************************************************************************************************************************************
		protected void clear()
		{
			City = null;
			Company = null;
			Country = null;
			Latitude = 0;
			Longitude = 0;
			MapFile = null;
			MapFileOther = null;
			MapType = PlacesAutocomplete.MAPTYPE_ROADMAP;
			Name = null;
			State = null;
			Street = null;
			Zip = null;
			Entry = null;
			ForceUSFormat = false;
		}
	}
	
	//*********************************************************************************************************************************************************************************************************************************************************************************************************
	public static class AddressAutocompleteInfo
	{
		/**
		 * The search text that produced the entry; equals and toString ignore it.
		 */
		public String                Query        = null;
		public PlacesEntry           Results      = null;
		/**
		 * Set to true for entries from both the DJO lookup and the native lookup. updateDetails
		 * uses it to allow a second text search when getDetails fails.
		 */
		public boolean               FromDJO    = false;
		
		//****************************************************************************************************************************************************************************************************************************************************************************************************
		public AddressAutocompleteInfo()
		{
		}
		//****************************************************************************************************************************************************************************************************************************************************************************************************
		public AddressAutocompleteInfo(String sQuery, PlacesEntry cResult)
		{
			Query = sQuery;
			Results = cResult;
		}
		//****************************************************************************************************************************************************************************************************************************************************************************************************
		public AddressAutocompleteInfo(String sQuery, PlacesEntry cResult, boolean bFromDJO)
		{
			Query = sQuery;
			Results = cResult;
			FromDJO = bFromDJO;
		}
		//****************************************************************************************************************************************************************************************************************************************************************************************************
		@Override
		public String toString()
		{
			// The adapter's Filter does not override convertResultToString, so
			// AutoCompleteTextView inserts this string when an item is picked, before the click
			// listener rewrites the field. It prefers the first string held by Results, then
			// DetailFormattedAddress, otherwise "".
			if (Results != null && Results.size() > 0)
				return Results.get(0);
			else if (Results.DetailFormattedAddress != null && Results.DetailFormattedAddress.length() > 0)
				return Results.DetailFormattedAddress;
			
			return "";
		}
		//****************************************************************************************************************************************************************************************************************************************************************************************************
		public boolean equals(Object o)
		{
			boolean bReturn = false;
			
			// Same instance first; otherwise two infos are equal when their Results compare equal
			// through PlacesEntry.equals, whatever their Query or FromDJO. isEntry relies on this
			// to drop duplicates across sources.
			bReturn = super.equals(o);
			if (bReturn == false)
			{
				if (o instanceof AddressAutocompleteInfo)
				{
					AddressAutocompleteInfo cInfo = (AddressAutocompleteInfo)o;
					if (Results.equals(cInfo.Results) == true)
						bReturn = true;
				}
			}
			
			return bReturn;
		}
	}
	
    //*****************************************************************************************************************************************************************************************************************************************************************                 
    public class AutocompleteAddressArrayAdapter extends BaseAdapter implements Filterable
    {
        //*********************************************************************************************************************************************************************************************************************************************************************************************************
        protected Context  m_cContext;
        protected int      m_iThemeID;
        /**
         * Start field handed to fillDetailsFromTerms for Places entries that have no details yet;
         * setupAddressAutocomplete passes PlacesEntry.STARTFIELD_NAME.
         */
        public  int        StartField; 
        public  Filter     m_filter                        = null;
        /**
         * Backing list for the dropdown. The search thread never touches it directly:
         * runnableUpdateDataList rebuilds it on the handler's thread.
         */
        public ArrayList<AddressAutocompleteInfo> m_array                         = new ArrayList<AddressAutocompleteInfo>();
        /**
         * Set by clear(). runnableUpdateDataList sets it back to false right after its clear().
         * The watcher reads it in onTextChanged and always resets it there.
         */
        protected boolean  m_bWasCleared                   = false;
        
        /**
         * Read once from the "locationSearch" preference when the adapter is built.
         * getAutocomplete only searches when it equals 1 or the call is forced.
         */
        private long LocationSearchMode = 0;

    	/**
    	 * These flags are overwritten to true at the start of every search thread and read later
    	 * by the update runnable to decide which result lists to merge.
    	 */
    	boolean IncludeDJO = false;
    	boolean IncludeNative= false;
    	boolean IncludePlaces = false;
    	
        //****************************************************************************************************************************************************************************************************************************************************************************************************
        public AutocompleteAddressArrayAdapter(Context cContext, int iThemeID, int iStartField)
        {
            m_cContext = cContext;
            m_iThemeID = iThemeID;
            StartField = iStartField;

    		LocationSearchMode = App.getPrefLong(m_cContext, "locationSearch");
            
            // performFiltering ignores the constraint and returns the current list unchanged, and
            // publishResults just refreshes the views. The dropdown content therefore comes only
            // from getAutocomplete, and typing merely triggers a redisplay of whatever was last
            // loaded.
            m_filter = new Filter()
            {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) 
                {
                    FilterResults cFilterResults = new FilterResults();

                    cFilterResults.count = m_array.size();
                    cFilterResults.values = m_array;
                    
                    return cFilterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) 
                {
                    notifyDataSetChanged();
                }                
            };
        }
        
        //****************************************************************************************************************************************************************************************************************************************************************************************************
        @Override
        public int getCount() 
        {
            return m_array.size();
        }

        //****************************************************************************************************************************************************************************************************************************************************************************************************
        @Override
        public AddressAutocompleteInfo getItem(int position) 
        {
            return m_array.get(position);
        }

        //****************************************************************************************************************************************************************************************************************************************************************************************************
        @Override
        public long getItemId(int position) 
        {
            return position;
        }

        //****************************************************************************************************************************************************************************************************************************************************************************************************
    	@Override
    	public View getView(int iPosition, View cConvertView, ViewGroup cParent)
    	{
    		// Builds up to three display lines from the entry's detail fields: a company name, the
    		// street, then "city state postal" joined by single spaces, then the country. For a
    		// company with street "1 Main St", city "Springfield", state "IL", postal "62701", the
    		// lines are name, street, "Springfield IL 62701" and the country; only three text
    		// views exist, so the fourth line is not shown.
    		ArrayList<String>       aLines = new ArrayList<String>();
    		
    		String sCity;
    		
    		AddressAutocompleteInfo cResult = getItem(iPosition);
    		
    		// A recycled row is reused as is. Every text view is set or hidden below so old text
    		// does not show through.
    		if (cConvertView == null)
    		{
       			cConvertView = View.inflate(m_cContext, R.layout.location_list_item, null);
    		}
    		
    		TextView cTextViewLine1 = (TextView)cConvertView.findViewById(R.id.textViewLine1);
    		TextView cTextViewLine2 = (TextView)cConvertView.findViewById(R.id.textViewLine2);
    		TextView cTextViewLine3 = (TextView)cConvertView.findViewById(R.id.textViewLine3);
    		
    		if (cResult.Results.isCompany() == true && Utility.isNullOrEmpty(cResult.Results.DetailName) == false)
    			aLines.add(cResult.Results.DetailName);
    		
    		if (Utility.isNullOrEmpty(cResult.Results.DetailStreet) == false)
    			aLines.add(cResult.Results.DetailStreet);
    		
    		sCity = "";
    		if (Utility.isNullOrEmpty(cResult.Results.DetailCity) == false)
    			sCity += cResult.Results.DetailCity;
    		
    		if (Utility.isNullOrEmpty(cResult.Results.DetailState) == false)
    		{
    			if (sCity.length() > 0)
    				sCity += " ";
    			
    			sCity += cResult.Results.DetailState;
    		}
    		
    		if (Utility.isNullOrEmpty(cResult.Results.DetailPostalCode) == false)
    		{
    			if (sCity.length() > 0)
    				sCity += " ";
    			
    			sCity += cResult.Results.DetailPostalCode;
    		}

    		if (sCity.length() > 0)
    			aLines.add(sCity);

    		// Add the country when there is a state or no other line
    		if (aLines.size() == 0 || Utility.isNullOrEmpty(cResult.Results.DetailState) == false)
    			aLines.add(cResult.Results.DetailCountry);
    		
    		int iLines = aLines.size();
    		if (iLines > 0)
    			cTextViewLine1.setText(aLines.get(0));
    		else
    			cTextViewLine1.setText("");
    		
    		if (iLines > 1)
    		{
    			cTextViewLine2.setText(aLines.get(1));
    			cTextViewLine2.setVisibility(View.VISIBLE);
    		}
    		else
    			cTextViewLine2.setVisibility(View.GONE);

    		if (iLines > 2)
    		{
    			cTextViewLine3.setText(aLines.get(2));
    			cTextViewLine3.setVisibility(View.VISIBLE);
    		}
    		else
    			cTextViewLine3.setVisibility(View.GONE);

    		return cConvertView;
    	}
    	//****************************************************************************************************************************************************************************************************************************************************************************************************
    	public void clear()
    	{
    		// Does not call notifyDataSetChanged; the only caller in this file,
    		// runnableUpdateDataList, notifies after it has refilled the list.
    		m_array.clear();
    		m_bWasCleared = true;
    	}
    	//****************************************************************************************************************************************************************************************************************************************************************************************************
    	public boolean isEntry(AddressAutocompleteInfo cInfo)
    	{
            // Linear scan using AddressAutocompleteInfo.equals, so an entry matches another whose
            // Results compare equal.
            for (AddressAutocompleteInfo cEntry : m_array)
            {
            	if (cEntry.equals(cInfo) == true)
            		return true;
            }

    		return false;
    	}
    	//****************************************************************************************************************************************************************************************************************************************************************************************************
    	public boolean isEntry(PlacesEntry cEntry)
    	{
            // Compares the raw PlacesEntry against each stored Results. Used during merging so a
            // place already added from an earlier source is skipped.
            for (AddressAutocompleteInfo cInfo : m_array)
            {
            	if (cInfo.Results.equals(cEntry) == true)
            		return true;
            }

    		return false;
    	}
    	//****************************************************************************************************************************************************************************************************************************************************************************************************
    	public void add(AddressAutocompleteInfo cInfo)
    	{
    		// Appends without notifying the view; callers must call notifyDataSetChanged on the UI
    		// thread afterwards.
    		m_array.add(cInfo);
    	}
    	//****************************************************************************************************************************************************************************************************************************************************************************************************
    	public void getAutocomplete(String sSearch, String sCountry)
    	{
    		// Not forced, no callback, no detail fetch: it returns without searching unless the
    		// "locationSearch" preference is 1. The text watcher uses this overload.
    		getAutocomplete(sSearch, sCountry, null, false,false);
    	}
    	//****************************************************************************************************************************************************************************************************************************************************************************************************
    	public void getAutocomplete(String sSearch, String sCountry, Runnable runnable, boolean bGetDetails,boolean bForceSearch)
    	{
    		// Forced calls come from startSearch(true), that is, the search icon and the keyboard
    		// search action. startSearch(false) from loadLocation and the watcher both depend on
    		// the preference.
    		if( bForceSearch == false && LocationSearchMode != 1)
    			return;
    		
    		// Get the autocomplete choices
    		Thread thread = new Thread()
    		{
    			@Override
    			public void run()
    			{
    				double dLongitude = 0;
    				double dLatitude = 0;
    				ArrayList<PlacesEntry> arrayResults = null;
    				ArrayList<PlacesEntry> arrayResultsDJO = null;
    				ArrayList<PlacesEntry> arrayResultsNative = null;
    	    		Runnable runnableUpdateDataList;
    				
    	    		// The current location's coordinates go to the Places lookup. With no
    	    		// coordinates (both 0) the lookup gets (0,0).
    	    		if (m_cLocation != null && (m_cLocation.Longitude != 0 || m_cLocation.Latitude != 0))
    	    		{
    	    			dLongitude = m_cLocation.Longitude;
    	    			dLatitude  = m_cLocation.Latitude;
    	    		}
    	    		
    	            IncludeDJO = true;
    	            IncludeNative = true;
	    	        IncludePlaces = true;
    	    		
	                // Get djo and places		
		    	    if( IncludeDJO==true )
		    	    	arrayResultsDJO = PlacesAutocomplete.getAutocompleteFromDJO(getContext(),sSearch);
	
		    	    if( IncludeNative==true )
		    	    	arrayResultsNative = PlacesAutocomplete.getAutocompleteFromNative(getContext(),sSearch);
	
		    	    if( IncludePlaces==true )
		    	    {	                
		                arrayResults = PlacesAutocomplete.getAutocomplete(getContext(), sSearch, dLongitude, dLatitude, 5000, PlacesAutocomplete.AUTOCOMPLETETYPE_NONE, sCountry, true, PlacesAutocomplete.MAPSOURCE_GOOGLE);
		    	    	// Remove every entry whose formatted address doesn't contain the search text
						if( arrayResults != null)
						{
							// Walks backwards so that removing index i does not shift entries
							// still to be visited. The check is a case-insensitive substring test:
							// searching "elm" keeps "12 Elm Road" ("12 ELM ROAD" contains "ELM")
							// and drops "4 Oak Ave". Entries with no formatted address are kept.
							for( int i=arrayResults.size()-1; i>=0; i-- )
							{
								PlacesEntry result = arrayResults.get(i);
								if( result.DetailFormattedAddress != null )
								{
									String formattedAddressUCase = result.DetailFormattedAddress.toUpperCase();
									if( formattedAddressUCase.indexOf(sSearch.toUpperCase()) < 0 )
										arrayResults.remove(i);	
								}
							}
						}
		    	    }
	
		    	    // Final copies so the anonymous Runnable below can capture the three result
		    	    // lists.
		    	    final ArrayList<PlacesEntry> arrayFinalDJO = arrayResultsDJO;
		    	    final ArrayList<PlacesEntry> arrayFinalNative = arrayResultsNative;
		    	    final ArrayList<PlacesEntry> arrayFinalPlaces = arrayResults;
		    	    
	    	    	// Runs on the handler's thread and rebuilds the whole list. DJO results go in
	    	    	// first, then native, then Places, and isEntry skips any place already added.
	    	    	// A place that two sources return keeps the first source's FromDJO flag.
	    	    	runnableUpdateDataList = new Runnable() 
    	            {
    	    			@Override
    	    			public void run() 
    	    			{
    	    				clear();
    	            		// Resets the flag that clear() just set, so the watcher's next
    	            		// onTextChanged still reposts its typing runnable instead of only
    	            		// cancelling it.
    	            		m_bWasCleared = false;
    	            		
    	    	    		if( IncludeDJO == true && arrayFinalDJO != null ) 
    	    	    		{
    	    	                for (int i=0, iSize=arrayFinalDJO.size(); i<iSize; i++)
    	    	                {
    	    	                	if (isEntry(arrayFinalDJO.get(i)) == false) 
    	    	                   	    add(new AddressAutocompleteInfo(sSearch, arrayFinalDJO.get(i), true ));
    	    	                }
    	    	    		}
	
    	    	    		if( IncludeNative == true && arrayFinalNative != null ) 
    	    	    		{
    	    	                for (int i=0, iSize=arrayFinalNative.size(); i<iSize; i++)
    	    	                {
    	    	                	if (isEntry(arrayFinalNative.get(i)) == false) 
    	    	                   	    add(new AddressAutocompleteInfo(sSearch, arrayFinalNative.get(i), true ));
    	    	                }
    	    	    		}
	
    	    	    		if( IncludePlaces == true && arrayFinalPlaces != null ) 
    	    	    		{
    	    	                for (int i=0, iSize=arrayFinalPlaces.size(); i<iSize; i++)
    	    	                {
    	    	                	// Places entries without retrieved details get their detail
    	    	                	// fields derived from their terms, starting at StartField, so
    	    	                	// getView has a street, city and so on to show.
    	    	                	if (arrayFinalPlaces.get(i).m_bRetrievedDetails == false)
    	    	                		arrayFinalPlaces.get(i).fillDetailsFromTerms(StartField);
        	    	                           	                	    	                
    	    	                	if (isEntry(arrayFinalPlaces.get(i)) == false) 
    	    	                   	    add(new AddressAutocompleteInfo(sSearch, arrayFinalPlaces.get(i)));
    	    	                }
    	    	    		}
                           
    	                   // The callback runs only after the list is updated. startSearch uses it
    	                   // to open the dropdown once results exist.
    	                   notifyDataSetChanged();
    	                    
    	                   if (runnable != null)
    	                	   runnable.run();
    	    			}
    	            };
	    				
    	            // When all three lookups return null, nothing is posted: the old list stays
    	            // and the callback never runs.
    	            if (arrayResults != null || arrayResultsNative != null || arrayResultsDJO != null )
    	            {
    	            	// If we're supposed to get details then we're supposed to do that here,
    	            	// otherwise just update the data
    		            if (arrayResults != null && arrayResults.size() > 0 && bGetDetails == true)
    			        {
        		            ThreadRunner cThreadRunner = new ThreadRunner(m_handler);		            
        		            for (final PlacesEntry cEntry : arrayResults)
        		            {
	        		            cThreadRunner.addRunnable(new Runnable()
	        		            {
	        						@Override
	        						public void run() 
	        						{
	            						// Get the details for the entry
	    	        	    			cEntry.getDetails(getContext());
	        						}
	        		            });
        		            }
        					
        					cThreadRunner.setThreadRunnerListener(new ThreadRunner.ThreadRunnerListener()
        					{
        						@Override
        						public void onStartRunnable(ThreadRunner threadRunner, Runnable runnable) 
        						{
        						}
        						@Override
        						public void onEndRunnable(ThreadRunner threadRunner, Runnable runnable) 
        						{
        						}
        						@Override
        						public void onCompleted(ThreadRunner threadRunner) 
        						{
    		            			// Posted, rather than run here, so that the list changes
    		            			// happen on m_handler's thread.
    		            			m_handler.post(runnableUpdateDataList);
        						}
        					});
        					
        					cThreadRunner.start();
    			        }
    			        else
    			        	m_handler.post(runnableUpdateDataList);
    			    }
    			}
    		};
    		
    		thread.start();
    	}
        //****************************************************************************************************************************************************************************************************************************************************************************************************
    	@Override
    	public Filter getFilter() 
    	{
    		return m_filter;
        }
    }
    //*****************************************************************************************************************************************************************************************************************************************************************
    public class AutocompleteAddressTextWatcher implements TextWatcher  
    {
        /**
         * Minimum gap in milliseconds between two searches started by the typing runnable.
         */
        protected static final long WAIT_BETWEEN_REBUILD  = 1000;

    	/**
    	 * Taken from the view at construction, so the view's adapter must be set first;
    	 * setupAddressAutocomplete sets it just before creating the watcher.
    	 */
    	public  AutocompleteAddressArrayAdapter  Adapter                 = null;
        public  int    StartField                = 1;
        
        // This should match up with what in the adapter
    	public boolean IncludeDJO = true;
    	public boolean IncludeNative = true;
    	public boolean IncludePlaces = true;
    	
        /**
         * Earliest wall-clock time at which the next search may start; 0 lets the first search run
         * at once.
         */
        protected long                           m_lNextAutocomplete        = 0;
        /**
         * Latest qualifying text. The runnable reads it when it finally fires, so a burst of
         * keystrokes searches only the newest text.
         */
        protected String                         m_sSearch                  = null;
        protected Runnable                       m_runnableWaitForTyping    = null;
        protected AutoCompleteTextView           Source                     = null;
        protected Handler                        m_handler                  = null;
        protected Context                        m_cContext                 = null;
        
        //************************************************************************************************************************************************************************************************************************************************************************************************
        public AutocompleteAddressTextWatcher(Context cContext, AutoCompleteTextView cSource, Handler handler)
        {
            Adapter = (AutocompleteAddressArrayAdapter)cSource.getAdapter();
            Source = cSource;
            m_handler = handler;
            m_cContext = cContext;
            
            createRunnableWaitForTyping();
            
        }
        //************************************************************************************************************************************************************************************************************************************************************************************************
        public AutocompleteAddressTextWatcher(Context cContext, AutoCompleteTextView cSource, boolean includeDJO, boolean includeNative, Handler handler)
        {
            Adapter = (AutocompleteAddressArrayAdapter)cSource.getAdapter();
            Source = cSource;
	    	IncludeDJO = includeDJO;
	    	IncludeNative = includeNative;
            m_handler = handler;
            m_cContext = cContext;
            
            createRunnableWaitForTyping();
            
        }
	    //******************************************************************************************************************************************************************************************************************************************************************************************
    	public void beforeTextChanged(CharSequence s, int start, int count, int after) 
    	{
    		// Do nothing
    	}

    	//******************************************************************************************************************************************************************************************************************************************************************************************
    	public void onTextChanged(CharSequence s, int start, int before, int count) 
        {
    		String sSearch = s.toString();
    		
            // Text shorter than three characters, or a change while the field lacks focus, is
            // ignored. A programmatic setText while the field has focus counts like typing: "ab"
            // does nothing, and "abc" posts the runnable.
            if ( sSearch != null && sSearch.length() >= 3 && Source != null && Source.hasFocus() == true)
            {
                m_sSearch = sSearch;
                    
                // While the adapter's cleared flag is set, a pending search is cancelled and
                // nothing new is posted. In both branches the flag is reset at the end of this
                // method.
                if (Adapter.m_bWasCleared == true)
                {
                    m_handler.removeCallbacks(m_runnableWaitForTyping);
                }
                else
                {
                    // Remove the current callback
                    m_handler.removeCallbacks(m_runnableWaitForTyping);
                    
                    // Post it immediately, it will wait
                    m_handler.post(m_runnableWaitForTyping);
                }
            }
            
            // Clear the data cleared flag
            Adapter.m_bWasCleared = false;
        }

    	//******************************************************************************************************************************************************************************************************************************************************************************************
        protected void createRunnableWaitForTyping() 
        {
            // Throttles searches to one per WAIT_BETWEEN_REBUILD. Trace: at t=0 the first run
            // searches and sets the next time to 1000. A key at t=300 posts the runnable, which
            // sees 300 < 1000 and reschedules itself 700 ms later. Later keys remove and repost
            // it, and each run reschedules to t=1000. At t=1000 it searches with the newest
            // m_sSearch and sets the next time to 2000.
            m_runnableWaitForTyping = new Runnable()
            {
                       public void run()
                       {
                           if (System.currentTimeMillis() < m_lNextAutocomplete)
                           {
                               m_handler.removeCallbacks(m_runnableWaitForTyping);
                               m_handler.postDelayed(m_runnableWaitForTyping, m_lNextAutocomplete-System.currentTimeMillis());
                           }
                           else
                           {
                               m_lNextAutocomplete = System.currentTimeMillis() + WAIT_BETWEEN_REBUILD;
                               
                               // Uses the two-argument overload, so the search only runs when the
                               // "locationSearch" preference is 1. The current location's country,
                               // or null, goes along.
                               Adapter.getAutocomplete(m_sSearch, m_cLocation != null ? m_cLocation.Country : null);
                           }
                   }
            };           
        }
        //************************************************************************************************************************************************************************************************************************************************************************************************
        public void afterTextChanged(Editable s) 
        {
        }   	
        //************************************************************************************************************************************************************************************************************************************************************************************************
        protected Context getContext()
        {
        	// The context given to the constructor; inside the watcher this name refers to this
        	// method, not the dialog's getContext.
        	return m_cContext;
        }
    }
    //*****************************************************************************************************************************************************************************************************************************************************************
    public class AutocompleteAddressItemClickListener implements AdapterView.OnItemClickListener
    {
        public  AutoCompleteTextView             AutoCompleteView           = null;
        
        protected AddressAutocompleteInfo        m_entrySelected            = null;
        
        public AutocompleteAddressItemClickListener(AutoCompleteTextView cAutoCompleteView)
        {
            AutoCompleteView = cAutoCompleteView;
        }
        
        public void onItemClick(AdapterView<?> parent, View view, int iPos,long id)
        {
            // The dropdown's parent list uses the same adapter that setupAddressAutocomplete
            // installed, so the cast holds for items picked from this field.
            AutocompleteAddressArrayAdapter adapter = (AutocompleteAddressArrayAdapter)parent.getAdapter();
            final AddressAutocompleteInfo cEntry = adapter.getItem(iPos);
            
            // STARTFIELD_NAME is the same start field the adapter is created with in setupAddressAutocomplete.
            if (cEntry.Results.m_bRetrievedDetails == false)
                cEntry.Results.fillDetailsFromTerms(PlacesEntry.STARTFIELD_NAME);
            
            updateEditViews(cEntry);
        }

        protected void updateEditViews(final AddressAutocompleteInfo cEntry)
        {
    		// An entry with no street is treated as an area rather than an address: the name is
    		// cleared, the field is emptied, and a "searching within" hint is shown instead of
    		// writing the address back.
    		final boolean bClearName = Utility.isNullOrEmpty(cEntry.Results.DetailStreet);
    		
    		// The picked entry overwrites every address field and the coordinates of m_cLocation,
    		// including with nulls or zeros the entry lacks.
    		m_cLocation.Longitude = cEntry.Results.DetailLongitude;
    		m_cLocation.Latitude = cEntry.Results.DetailLatitude;
    		m_cLocation.Street   = cEntry.Results.DetailStreet; 
    		m_cLocation.City     = cEntry.Results.DetailCity; 
    		m_cLocation.State    = cEntry.Results.DetailState; 
    		m_cLocation.Country  = cEntry.Results.DetailCountry;
    		m_cLocation.Zip      = cEntry.Results.DetailPostalCode;
    		
    		if (bClearName == true)
    			m_cLocation.Name = null;
    		else
    			m_cLocation.Name = cEntry.Results.DetailName;
    		
    		// Company mirrors Name only for company entries, so an area pick (Name null) also
    		// leaves Company null.
    		if( cEntry.Results.isCompany() )
    			m_cLocation.Company = m_cLocation.Name; 
    		else
    			m_cLocation.Company = null;
    		
    		m_cLocation.Entry = cEntry.Results;
    		
    		if (bClearName == true)
    		{
                // Emptying the field passes through the watcher with length 0, which starts no
                // search.
                AutoCompleteView.setText("");

    		    String sSearchTemplate = getContext().getString(R.string.now_searching_within_x);
   		        String sSearchInXXX = null;
    		    
   		        // The hint uses the first non-empty of city, state, zip and country; if all are
   		        // empty, no hint is shown.
   		        if (Utility.isNullOrEmpty(m_cLocation.City) == false)
   		        	sSearchInXXX = m_cLocation.City;
   		        else if (Utility.isNullOrEmpty(m_cLocation.State) == false)
   		        	sSearchInXXX = m_cLocation.State;
   		        else if (Utility.isNullOrEmpty(m_cLocation.Zip) == false)
   		        	sSearchInXXX = m_cLocation.Zip;
   		        else if (Utility.isNullOrEmpty(m_cLocation.Country) == false)
   		        	sSearchInXXX = m_cLocation.Country;
   		        
   		        if (sSearchInXXX != null)
   		        {
   		        	sSearchTemplate = Utility.getString(sSearchTemplate, sSearchInXXX);
   		        	
   		        	showSearchToast(sSearchTemplate);
   		        }
    		}
    		else
    		{
    		    String sLocation = m_cLocation.getLocationText();
    		    if (sLocation != null && sLocation.length() > 0)
    		    {
    		        // Only the text before the first newline goes into the name field. For
    		        // "Cafe\n1 Main St" the field gets "Cafe". This setText goes through the
    		        // watcher and may start a new search.
    		        int iIndex = sLocation.indexOf("\n");
    		        
    		        if (iIndex >= 0)
    		        	AutoCompleteView.setText(sLocation.substring(0, iIndex).trim());
    		        else
    		        	AutoCompleteView.setText(sLocation);
    		    }
    		}
    		
    		setLocationText(m_cLocation);
    		
    		// Post the dropdown dismissal 
    		m_handler.post(new Runnable()
            {
                public void run()
                {
                    AutoCompleteView.dismissDropDown();
                    
                    // Move the cursor to the end of the line
                    AutoCompleteView.setSelection(AutoCompleteView.getText().length());
                    
                    // Hide the keyboard
                    if (bClearName == false)
                    {
	                    App.showKeyboard(getContext(), getWindow(), false);
                    }
                }
            });
    		
    		// A missing postal code or either coordinate being 0 sends the entry to updateDetails,
    		// unless details were already retrieved. updateDetails calls this method again with
    		// the completed entry, and this check then runs again.
    		if ((cEntry.Results.DetailPostalCode == null || cEntry.Results.DetailPostalCode.length() == 0 || cEntry.Results.DetailLatitude == 0 || cEntry.Results.DetailLongitude == 0) && cEntry.Results.m_bRetrievedDetails == false)
    		{
    		    updateDetails(cEntry);
    		}
    		else
    		{
    		    loadMap();
    		}
    		
    		return;
        }

        protected void updateDetails(final AddressAutocompleteInfo entry)
        {
        	// Works on a new thread and posts back to m_handler. If getDetails succeeds, the views
        	// are refilled and the map reloaded. Otherwise, for DJO or native entries only, a text
        	// search is tried. If both fail nothing is posted, so the views keep the partial
        	// address and no map is requested from here.
        	new Thread() 
			{
				public void run()
				{
					boolean bSuccess = true;
					
					if (entry.Results.getDetails(getContext()) == true)
		 			{
		    			m_handler.post(new Runnable()
		        		{
		        			@Override
		        			public void run()
		        			{
		        				updateEditViews(entry);
		        			    
		        			    Log.d(TAG, "updateZipcode() retrieving map");
		        			    loadMap();
		        			}
		        		});
		 			}
    				else if (entry.FromDJO)
    				{
    					// Look up the full details when city, zip or coordinates are missing
    					if (Utility.isNullOrEmpty(entry.Results.DetailCity)       ||  
    						Utility.isNullOrEmpty(entry.Results.DetailPostalCode) ||
    						entry.Results.DetailLongitude == 0.0                  ||
    						entry.Results.DetailLatitude  == 0.0) 
    					{
    						String sDetail = entry.Results.DetailFormattedAddress;
    						
    						// Put the name at the front of the search text
    						if (Utility.isNullOrEmpty(entry.Results.DetailName) == false && Utility.isNullOrEmpty(sDetail) == false && sDetail.indexOf(entry.Results.DetailName) < 0)
    						{
    							sDetail = entry.Results.DetailName + ", " + sDetail;
    						}
    						
    						ArrayList<PlacesEntry> arrayResults = PlacesAutocomplete.getAutocomplete(getContext(), sDetail);    						
    						if (arrayResults != null && arrayResults.size() > 0)
    						{
    							// Only the first result of the text search is used. Its details
    							// overwrite eight fields of the original entry, and
    							// m_bRetrievedDetails is set so that updateEditViews does not send
    							// it back here.
    							final PlacesEntry cDetailEntry = arrayResults.get(0); 
    							bSuccess = cDetailEntry.getDetails(getContext());

    							if (bSuccess == true)
    							{
        							entry.Results.DetailName       = cDetailEntry.DetailName;
        							entry.Results.DetailStreet     = cDetailEntry.DetailStreet; 
        							entry.Results.DetailCity       = cDetailEntry.DetailCity; 
        							entry.Results.DetailState      = cDetailEntry.DetailState; 
        							entry.Results.DetailPostalCode = cDetailEntry.DetailPostalCode;
        							entry.Results.DetailCountry    = cDetailEntry.DetailCountry;
        							entry.Results.DetailLongitude  = cDetailEntry.DetailLongitude;
        							entry.Results.DetailLatitude   = cDetailEntry.DetailLatitude;
        							entry.Results.m_bRetrievedDetails = true;
        	    				
        							m_handler.post(new Runnable()
        				    		{
        				    			@Override
        				    			public void run()
        				    			{
        				    				updateEditViews(entry);
        	        		    		    
        	        		    		    Log.d(TAG, "updateZipcode() retrieving map(2)");
        	        		    		    loadMap();
        				    			}
        				    		});
        	    				}
    						}
    					}
    				}
				};
			}.start();
        }
    }
    
	//*********************************************************************************************************************************************************************************************************************************************************************************************************
	public interface LocationFillMapListener
	{
		/**
		 * Called on whatever thread getMaps happens to be on: the caller's thread when there is no
		 * address, the worker thread on failure, or the ThreadRunner's completion callback on
		 * success. The listeners in this file post to m_handler before touching views.
		 */
		public void onResults(boolean bSuccess, LocationInfo cLocation);
	}
	
	//*********************************************************************************************************************************************************************************************************************************************************************************************************
	public LocationPickerDialog(Context context) 
	{
		// Keeps the default black theme id.
		super(context);
		
		m_handler = new Handler();
	}

	//*********************************************************************************************************************************************************************************************************************************************************************************************************
	public LocationPickerDialog(Context context, int iThemeID) 
	{
		// The theme id only affects the logo, the card themes and the address dialog; the dialog
		// window itself is created with the default theme.
		super(context);
		
		m_iThemeID = iThemeID;
		
		m_handler = new Handler();
	}
	//*********************************************************************************************************************************************************************************************************************************************************************************************************
	public LocationPickerDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) 
	{
		// Keeps the default black theme id; cancelable and cancelListener go to the Dialog
		// superclass.
		super(context, cancelable, cancelListener);
		
		m_handler = new Handler();
	}

	//*********************************************************************************************************************************************************************************************************************************************************************************************************
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);		
		
		// Must come before setContentView; Android throws if a window feature is requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.location_picker);
		
		// Set the dialog size
   		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				onOK();
			}
		});

		findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				onCancel();
			}
		});

		// Installs the adapter, watcher and item listener on the name field before the editor
		// listener is added to the same view.
		setupAddressAutocomplete((AutoCompleteTextView)findViewById(R.id.editTextName));
		
		TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
	            // Only the keyboard's search action starts a forced search, but returning true for
	            // every action consumes all editor actions from this field.
	            if (actionId == EditorInfo.IME_ACTION_SEARCH)
	            {
	            	startSearch(true);
	            }
	            
	            return true;
			}
		};
		
		View cImageViewSearch = findViewById(R.id.imageSearch);
		cImageViewSearch.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
            	startSearch(true);				
			}
		});
		
		((AutoCompleteTextView)findViewById(R.id.editTextName)).setOnEditorActionListener(editorListener);
				
		boolean bDark = true;
		// Any of the four white theme ids selects the light logo and white card theme; every other
		// id, including the default, gets the dark pair.
		if (m_iThemeID == R.style.CLTheme_White || m_iThemeID == R.style.CLTheme_White_Dialog || m_iThemeID == R.style.CLThemeCard_White || m_iThemeID == R.style.CLThemeCard_White_Dialog)
		{
			((ImageView)findViewById(R.id.imageViewLogo)).setImageResource(R.drawable.powered_by_google_on_white);
			bDark = false;
		}
		else
		{
			((ImageView)findViewById(R.id.imageViewLogo)).setImageResource(R.drawable.powered_by_google_on_non_white);
		}

   		int iCardTheme;
   		if (bDark == true)
   			iCardTheme = R.style.CLThemeCard_Black;
   		else
   			iCardTheme = R.style.CLThemeCard_White;
   		

   		((CardRelativeLayout)findViewById(R.id.cardLayoutLocation)).setCardTheme(iCardTheme);
   		((CardTextView)findViewById(R.id.textViewLocationFirstLine)).setCardTheme(iCardTheme);
   		((CardTextView)findViewById(R.id.textViewLocationOtherLines)).setCardTheme(iCardTheme);
   		((CardTextView)findViewById(R.id.textViewNoLocation)).setCardTheme(iCardTheme);
   		((CardTextView)findViewById(R.id.textViewFiller1)).setCardTheme(iCardTheme);
   		((CardTextView)findViewById(R.id.textViewFiller2)).setCardTheme(iCardTheme);

   		findViewById(R.id.cardLayoutLocation).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				showAddressEntryDialog();
			}
		});
   		
   		// Consumes the long press so a normal click does not also open the address editor.
   		findViewById(R.id.cardLayoutLocation).setOnLongClickListener(new View.OnLongClickListener()
   		{
            @Override
            public boolean onLongClick(View v)
            {
				onLongClickCardLayoutLocation(); 
                return true;
            }
   		});

   		((RadioButton)findViewById(R.id.radioButtonMapRoad)).setChecked(true);
   		((RadioGroup)findViewById(R.id.radioGroupMap)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
   		{
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
            	// Reloads only when the chosen type differs from m_cLocation.MapType, which
            	// loadMap sets after a successful download. When loadLocation checks the satellite
            	// button for a satellite location, this fires, but the types match and nothing
            	// reloads. The road button is checked before this listener is attached, so that
            	// first check loads nothing.
            	int iType = radioMapIDToMapID(checkedId);
            	
            	if (iType != m_cLocation.MapType)
            		loadMap(iType, 0);
            }
   		});
   		
   		findViewById(R.id.relativeLayoutThumbnail).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				onThumbnailClicked();
			}
		});   		

   		findViewById(R.id.imageViewMap).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				onMapClicked();
			}
		});

   		BaseActivity.updateAllFonts((RelativeLayout)findViewById(R.id.relativeLayoutMain));
   		
   		findViewById(R.id.linearLayoutTitle).setBackgroundColor(App.Colors.ColorDejaBlue);
	}
	
	//*********************************************************************************************************************************************************************************************************************************************************************************************************
	@Override
	protected void onStart() 
	{
		super.onStart();
		
		// Applied before loadLocation so that the first setLocationText already uses the chosen
		// address format.
		if (App.getPrefLong(getContext(), "addressFormat", 0) == 1)
			m_cLocation.ForceUSFormat = true;;
		
		// Loads the same m_cLocation back into the views, so a location set by setLocation before
		// show() appears each time the dialog starts.
		loadLocation(m_cLocation);
		
		// Focus on the name
		findViewById(R.id.editTextName).requestFocus();
		
		// Show the keyboard
		App.showKeyboard(getContext(), getWindow(), true);
		
		// Reset after loading so that any stop not preceded by onOK reports false.
		m_bResult = false;
	}
	
	//*********************************************************************************************************************************************************************************************************************************************************************************************************
	@Override
	protected void onStop() 
	{
		super.onStop();

		if (m_cLocationPickerDialogListener  != null)
		{
			// The listener receives the instance edited in this session. The dialog then switches
			// to a new LocationInfo, so later edits cannot reach the object the listener received,
			// and the next show starts empty unless setLocation is called again.
			m_cLocationPickerDialogListener.onResults(m_bResult, m_cLocation);

			// Prepare for the next round
			m_cLocation = new LocationInfo();
			
			if (App.getPrefLong(getContext(), "addressFormat", 0) == 1)
				m_cLocation.ForceUSFormat = true;;
		}
	}
	
	//*********************************************************************************************************************************************************************************************************************************************************************************************************
	protected void onOK()
	{
		// Must be set before dismiss(), because dismissing leads to onStop, which reports
		// m_bResult.
		m_bResult = true;

		// saveLocation has an empty body in this class.
		saveLocation();
		
		dismiss();
	}
	
	//*********************************************************************************************************************************************************************************************************************************************************************************************************
	protected void onCancel()
	{
		m_bResult = false;
		
		dismiss();
	}
	
	//*********************************************************************************************************************************************************************************************************************************************************************************************************
	protected void setupAddressAutocomplete(AutoCompleteTextView cAutoCompleteView)
	{
		// Start searching after 3 characters
		final int STARTING_NUMBER_OF_CHARACTERS = 3;  
		
		// A second handler on the calling thread, used only by the text watcher for its throttling
		// runnable; map and list updates still go through m_handler.
		Handler handler = new Handler();
		
		if (cAutoCompleteView != null)
		{
            // STARTFIELD_NAME is the start field passed to fillDetailsFromTerms; the item click listener uses
            // the same value.
            AutocompleteAddressArrayAdapter cAdapter = new AutocompleteAddressArrayAdapter(getContext(), m_iThemeID, PlacesEntry.STARTFIELD_NAME);
            cAutoCompleteView.setAdapter(cAdapter);
            // Matches the watcher's three-character minimum, so the dropdown can open at the same
            // length that triggers a search.
            cAutoCompleteView.setThreshold(STARTING_NUMBER_OF_CHARACTERS);

	        AutocompleteAddressTextWatcher watcher = new AutocompleteAddressTextWatcher(getContext(), cAutoCompleteView, handler);
            cAutoCompleteView.addTextChangedListener(watcher);
            cAutoCompleteView.setOnItemClickListener(new AutocompleteAddressItemClickListener(cAutoCompleteView));
		}
	}

	//*********************************************************************************************************************************************************************************************************************************************************************************************************
	protected void loadLocation(LocationInfo cLocation)
	{
		// The name is read before m_cLocation is replaced, and only its first line is shown in the
		// field. For "Cafe\nDowntown" the field gets "Cafe".
		String sName = cLocation.Name;
		m_cLocation = cLocation;
		
		// We should only have the first line of text
		if (sName != null && sName.length() > 0)
		{
		    int iNewLine = sName.indexOf("\n");
		    
		    if (iNewLine >= 0)
		        sName = sName.substring(0, iNewLine).trim();
		}
		
		// Fill in params
		((AutoCompleteTextView)findViewById(R.id.editTextName)).setText(sName);
		setLocationText(m_cLocation);
		
		boolean bMapLoaded = false;
		
		ImageView cImageViewMap = (ImageView)findViewById(R.id.imageViewMap);
		// Cached images are decoded only when a file name is set and the file exists under the
		// location pictures folder; otherwise the view is cleared.
		if (m_cLocation.MapFile != null && m_cLocation.MapFile.length() > 0 && Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + m_cLocation.MapFile) == true)
		{
			cImageViewMap.setImageBitmap(BitmapFactory.decodeFile(App.getStorageLocationLocationPictures(getContext()) + m_cLocation.MapFile));
			
			bMapLoaded = true;
		}
		else
			cImageViewMap.setImageBitmap(null);
		
		ImageView cImageViewThumbnail = (ImageView)findViewById(R.id.imageViewThumbnail);
		if (m_cLocation.MapFileOther != null && m_cLocation.MapFileOther.length() > 0 && Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + m_cLocation.MapFileOther) == true)
			cImageViewThumbnail.setImageBitmap(BitmapFactory.decodeFile(App.getStorageLocationLocationPictures(getContext()) + m_cLocation.MapFileOther));
		else
			cImageViewThumbnail.setImageBitmap(null);
		
		cImageViewThumbnail.setVisibility(View.VISIBLE);
		
		if (Utility.isNullOrEmpty(m_cLocation.Name) && 
			Utility.isNullOrEmpty(m_cLocation.Street) &&
			Utility.isNullOrEmpty(m_cLocation.City) &&
			Utility.isNullOrEmpty(m_cLocation.State) &&
			Utility.isNullOrEmpty(m_cLocation.Zip) &&
			Utility.isNullOrEmpty(m_cLocation.Country) && 
			Utility.isNullOrEmpty(m_cLocation.Company))
		{
			m_bNewEntry = true;
		}
		else
			m_bNewEntry = false;
		
		// Only road and satellite have radio buttons; any other MapType leaves the current check
		// unchanged.
		switch(m_cLocation.MapType)
		{
			case PlacesAutocomplete.MAPTYPE_ROADMAP:
			{
				((RadioButton)findViewById(R.id.radioButtonMapRoad)).setChecked(true);
				break;
			}
			case PlacesAutocomplete.MAPTYPE_SATELLITE:
			{
				((RadioButton)findViewById(R.id.radioButtonMapSatellite)).setChecked(true);
				break;
			}
		};
		
		// Without a cached map, loadMap either downloads one from the coordinates or shows the
		// placeholder when there are none.
		if (bMapLoaded == false)
			loadMap();
		
		// A name with no address data at all is sent to search using the name text. The call is
		// not forced, so it only runs when the "locationSearch" preference is 1.
		if (Utility.isNullOrEmpty(cLocation.Name) == false &&
			Utility.isNullOrEmpty(m_cLocation.Street) &&
			Utility.isNullOrEmpty(m_cLocation.City) &&
			Utility.isNullOrEmpty(m_cLocation.State) &&
			Utility.isNullOrEmpty(m_cLocation.Zip) &&
			Utility.isNullOrEmpty(m_cLocation.Country) && 
			Utility.isNullOrEmpty(m_cLocation.Company) == true)
		{
			startSearch(false);
		}

		// An existing entry with neither image cached is geocoded from its address text, and the
		// views are reloaded on success with the newly written files.
		if (m_bNewEntry == false && Utility.isNullOrEmpty(m_cLocation.MapFile) == true && Utility.isNullOrEmpty(m_cLocation.MapFileOther) == true)
		{
		    getMaps(getContext(), m_cLocation, PlacesAutocomplete.MAPTYPE_ROADMAP, new LocationFillMapListener()
            {
                public void onResults(boolean bSuccess, LocationInfo cLocation)
                {
                    if (bSuccess == true)
                    {
                        m_handler.post(new Runnable()
                        {
                            public void run()
                            {
                                loadMap();
                            }
                        });                        
                    }
                }
            });
		}
	}
	
	//*****************************************************************************************************************************************************************************************************************************************************************                 
	protected void loadMap() 
	{
		// The checked radio gives the map type. With none checked, radioMapIDToMapID returns MAPTYPE_OTHER
		// and only the street view below is loaded.
		int iType = radioMapIDToMapID(((RadioGroup)findViewById(R.id.radioGroupMap)).getCheckedRadioButtonId());

		if (iType != PlacesAutocomplete.MAPTYPE_OTHER)
			loadMap(iType, 0);
		
		// MAPTYPE_OTHER selects the street view thumbnail, which is fetched on every call in addition to the
		// map.
		loadMap(PlacesAutocomplete.MAPTYPE_OTHER, 0);
	}
	
	//*****************************************************************************************************************************************************************************************************************************************************************                 
	protected void loadMap(final int iType, final int iAngle) 
	{
		final int iMapScale;
		int iDefaultWidth;
		final int iHeight;
		final int iWidth;
		
		// The scale and the dimensions are derived from the display alone; the same values are
		// used in getMaps.
		iMapScale = LocationPickerDialog.getMapScale(getContext());
		
		// Get the system dimensions
		DisplayMetrics dm = App.getDisplayMetrics(getContext());
		Rect cRect = getMapDimensions(getContext());
		
		iWidth = cRect.right - cRect.left;
		iHeight = cRect.bottom - cRect.top;
		
		// Without coordinates show the placeholder image
		if (m_cLocation.Longitude == 0 && m_cLocation.Latitude == 0)
		{
			// Placeholder path: the need_help image is shown, and its height is set to the view's
			// measured width times MAP_WIDTH_RATIO (600 gives 396). Before the first layout the
			// measured width is 0, and the height is left alone.
			ImageView cImageViewMap = (ImageView)findViewById(R.id.imageViewMap);
			cImageViewMap.setImageResource(R.drawable.need_help);

			iDefaultWidth = cImageViewMap.getMeasuredWidth();
			if (iDefaultWidth > 0)
			{
				cImageViewMap.getLayoutParams().height = (int)(iDefaultWidth*MAP_WIDTH_RATIO);
				((ViewGroup)cImageViewMap.getParent()).updateViewLayout(cImageViewMap, cImageViewMap.getLayoutParams());
			}
			
			// Index 1 is the thumbnail's loading text and 0 the map's, matching setMapLoading.
			if (iType == PlacesAutocomplete.MAPTYPE_OTHER)
				setMapLoading(false, 1);
			else
				setMapLoading(false, 0);
		
			return;
		}
		
		if (iType == PlacesAutocomplete.MAPTYPE_OTHER)
			setMapLoading(true, 1);
		else
			setMapLoading(true, 0);
		
		if (iType == PlacesAutocomplete.MAPTYPE_OTHER)
		{
			final LocationInfo cLocation = m_cLocation;
			
			// Street view always uses the fixed 640 by 640 size from getMapDimensionsStreetView.
			Rect cStreetViewRect = getMapDimensionsStreetView(getContext());
			final int iStreetViewWidth = cStreetViewRect.right - cStreetViewRect.left;
			final int iStreetViewHeight = cStreetViewRect.bottom - cStreetViewRect.top;
			
			new Thread()
			{
				public void run()
				{
					byte[] bytesMap = null;
					
					// When the download returns no bytes, MapFileOther is cleared, so the
					// thumbnail is emptied rather than left with an older file name.
					if (cLocation.Longitude != 0 || cLocation.Latitude != 0)
						bytesMap = PlacesAutocomplete.getStreetViewMap(cLocation.Latitude, cLocation.Longitude, iStreetViewWidth, iStreetViewHeight);
					
					if (bytesMap != null)
					{
						// The file name is derived from the coordinates, so the same point always
						// reuses the same street-view file, which is overwritten on each fetch.
						cLocation.MapFileOther = getMapFileNameStreetView(cLocation);
						
						Utility.binaryToFile(App.getStorageLocationLocationPictures(getContext()) + cLocation.MapFileOther, bytesMap);
					}
					else
						cLocation.MapFileOther = null;
					
					m_handler.post(new Runnable() 
					{
						public void run()
						{
							ImageView imageView = (ImageView)findViewById(R.id.imageViewThumbnail);
							if (Utility.isNullOrEmpty(cLocation.MapFileOther) == false)
								imageView.setImageBitmap(BitmapFactory.decodeFile(App.getStorageLocationLocationPictures(getContext()) + cLocation.MapFileOther));
							else
								imageView.setImageBitmap(null);
							
							imageView.setVisibility(View.VISIBLE);
							
							// Hide the progress bar
							setMapLoading(false, 1);
						}
					});
				}
			}.start();
		}
		else
		{
			final LocationInfo cLocation = m_cLocation;
			
			// Asynchronous download; the callback's thread is not assumed, so view work is posted.
			// On failure only the loading text is hidden, and the map view keeps its previous
			// image and MapFile its previous name.
			PlacesAutocomplete.getMap(m_cLocation.Longitude, m_cLocation.Latitude, iWidth, iHeight, iMapScale, iType, new Inet.InetCallback()
			{
				@Override
				public void onComplete(byte[] bytesMap) 
				{
					if (bytesMap != null)
					{
						// MapType is set before the file name is built because getMapFileName
						// includes it, so road and satellite images of one place cache to
						// different files.
						cLocation.MapType = iType;
						cLocation.MapFile = getMapFileName(cLocation);
						
						Utility.binaryToFile(App.getStorageLocationLocationPictures(getContext()) + cLocation.MapFile, bytesMap);
						
						m_handler.post(new Runnable() 
						{
							public void run()
							{
								ImageView imageView = (ImageView)findViewById(R.id.imageViewMap);
								if (Utility.isNullOrEmpty(cLocation.MapFile) == false)
								{
									imageView.setImageBitmap(BitmapFactory.decodeFile(App.getStorageLocationLocationPictures(getContext()) + cLocation.MapFile));
								}
								else
									imageView.setImageBitmap(null);
								
								// Hide the progress bar
								setMapLoading(false, 0);
							}
						});
					}
					else
						setMapLoading(false, 0);
				}
			});
		}
	}
	
	//*****************************************************************************************************************************************************************************************************************************************************************                 
	protected void startSearch(boolean bForceSearch)
	{
		AutoCompleteTextView editText;
		String sSearch = null;
		
		// An empty field starts nothing. Otherwise the adapter search runs with this runnable as
		// its completion callback.
		editText = (AutoCompleteTextView)findViewById(R.id.editTextName);
    	if (editText != null)
    		sSearch = editText.getText().toString(); 
    	
        if (sSearch != null && sSearch.length() > 0)
        {
            final AutocompleteAddressArrayAdapter adapter = (AutocompleteAddressArrayAdapter)editText.getAdapter();
            
            // If there was no previous search result, we need to force the results box to show
            Runnable runnable = new Runnable()
            {
                // Runs after the list is refreshed and posts showDropDown to the view's own
                // handler. That handler is null while the view is not attached, and then the
                // dropdown is not opened.
                public void run()
                {
                    if (editText != null && editText.getHandler() != null)
                    {
                        editText.getHandler().post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (editText != null)
                                    editText.showDropDown();
                            }
                            
                        });
                    }
                }
            };
            
            if (adapter != null)
            	adapter.getAutocomplete(sSearch, (m_cLocation != null ? m_cLocation.Country : null), runnable, false,bForceSearch);
        }
	} 
	
	/*************************************************************************************************************************************************************************************************************************************************************************************************************/
	protected Activity getParentActivity()
	{
	    // Unwraps ContextWrapper layers, such as a theme wrapper, until an Activity is found, and
	    // returns null if the chain holds none. onLongClickCardLayoutLocation casts the result to
	    // BaseActivity, so the long-press menu needs a BaseActivity in this chain.
	    Context context = getContext();
	    
	    if (context instanceof Activity) 
	    {
	        return (Activity)context;
	    }
	    if (context instanceof ContextWrapper) 
	    {
	        while (context instanceof ContextWrapper && !(context instanceof Activity)) 
	        {
	            context = ((ContextWrapper)context).getBaseContext();
	        }
	        if (context instanceof Activity) 
	        {
	            return (Activity)context;
	        }
	    }
	    return null;
	} 	
	//*****************************************************************************************************************************************************************************************************************************************************************                 
	protected void showAddressEntryDialog()
	{
		// Save the name
		saveLocation();
		
		// Opens the manual editor pre-filled with the current address. Cancelling it changes
		// nothing.
		LocationAddressDialog cDlg = new LocationAddressDialog(getContext(), m_iThemeID);
		
		cDlg.setAddress(m_cLocation.Company, m_cLocation.Street, m_cLocation.City, m_cLocation.State, m_cLocation.Zip, m_cLocation.Country);
		cDlg.setShowCompany(m_bShowCompany);
		cDlg.setLocationAddressListener(new LocationAddressDialog.LocationAddressListener()
		{
			@Override
			public void onResults(boolean bOKClicked, String sCompany, String sAddress, String sCity, String sState, String sZipcode,String sCountry) 
			{
				if (bOKClicked == true)
				{
					// After OK the address is replaced and the coordinates and image names are
					// wiped, so the following loadMap shows the placeholder. getMaps then geocodes
					// the new text, and loadMap runs again once the files are written. 0 is passed
					// as the map type.
					m_cLocation.Company = sCompany;
					m_cLocation.Street  = sAddress;
					m_cLocation.City    = sCity; 
					m_cLocation.State   = sState;
					m_cLocation.Zip     = sZipcode;
					m_cLocation.Country = sCountry;
					
					setLocationText(m_cLocation);
					
					m_cLocation.Latitude  = 0;
					m_cLocation.Longitude = 0;
					m_cLocation.MapFile = null;
					m_cLocation.MapFileOther = null;
					((ImageView)findViewById(R.id.imageViewThumbnail)).setImageBitmap(null);
					loadMap();

				    getMaps(getContext(), m_cLocation, 0, new LocationFillMapListener()
		            {
		                public void onResults(boolean bSuccess, LocationInfo cLocation)
		                {
		                    if (bSuccess == true)
		                    {
		                        m_handler.post(new Runnable()
		                        {
		                            public void run()
		                            {
		                                loadMap();
		                            }
		                        });                        
		                    }
		                }
		            });
				}
			}
		});
		
		cDlg.show();
	}
	
	//*****************************************************************************************************************************************************************************************************************************************************************
	protected void setLocationText(LocationInfo cLocation) 
	{
		TextView editLocationLine1 = (TextView)findViewById(R.id.textViewLocationFirstLine);
		TextView editLocationOtherLines = (TextView)findViewById(R.id.textViewLocationOtherLines);
		// An empty location text switches to the "no location" panel and hides the thumbnail area.
		String sLocation = cLocation != null ? cLocation.getLocationText() : "";   // Redundant safety
		int iIndex = 0;
		
		if (sLocation != null && sLocation.length() != 0)
		{
			findViewById(R.id.linearLayoutLocation).setVisibility(View.VISIBLE);
			findViewById(R.id.linearLayoutNoLocation).setVisibility(View.GONE);
			
			findViewById(R.id.imageViewThumbnail).setVisibility(View.VISIBLE);
			findViewById(R.id.relativeLayoutThumbnail).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.linearLayoutLocation).setVisibility(View.GONE);
			findViewById(R.id.linearLayoutNoLocation).setVisibility(View.VISIBLE);
			
			findViewById(R.id.imageViewThumbnail).setVisibility(View.GONE);
			findViewById(R.id.relativeLayoutThumbnail).setVisibility(View.GONE);
		}
		
	    if (sLocation != null)
	    {
	    	sLocation = sLocation.trim();	    
	    	iIndex = sLocation.indexOf("\n");
	    }
	    
	    if (iIndex > 0)
	    {
	    	editLocationLine1.setText(sLocation.substring(0, iIndex).trim());
    		editLocationOtherLines.setText(sLocation.substring(iIndex).trim());
	    	editLocationOtherLines.setVisibility(View.VISIBLE);
	    }
	    else
	    {
	    	editLocationLine1.setText(sLocation);
	    	editLocationOtherLines.setText("");
	    	editLocationOtherLines.setVisibility(View.GONE);
	    }
	}
	//*****************************************************************************************************************************************************************************************************************************************************************
	protected void setMapLoading(final boolean bLoading, final int iIndex)
	{
		// Posted so it can be called from any thread. Index 0 is the map's loading text, 1 the
		// thumbnail's, and any other index does nothing.
		m_handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				TextView textView = null;
				
				if (iIndex == 0)
					textView = (TextView)findViewById(R.id.textViewMapLoading);
				else if (iIndex == 1)
					textView = (TextView)findViewById(R.id.textViewMapLoadingThumbnail);
				
				if (textView != null)
					textView.setVisibility(bLoading == true ? View.VISIBLE : View.GONE);
			}
		});
	}
	//*****************************************************************************************************************************************************************************************************************************************************************
	protected void showSearchToast(String sToast)
	{
		// Every call schedules its own hide after three seconds. A second hint shown within three
		// seconds of the first is hidden when the first one's timer runs.
		final TextView textView = (TextView)findViewById(R.id.textViewSearchToast);
		
		textView.setText(sToast);
		textView.setVisibility(View.VISIBLE);		
		
		final int DISPLAY_TIME = 3000; 
		
		m_handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				textView.setVisibility(View.GONE);				
			}
		}, DISPLAY_TIME);
	}
	//*****************************************************************************************************************************************************************************************************************************************************************
	protected void showImageDialog(String sPath)
	{
		AlertDialog.Builder dlg = new AlertDialog.Builder(getContext()); 
		
		ImageView imageView = new ImageView(getContext());
		LinearLayout linearLayout = new LinearLayout(getContext());
		
		// Ten density-independent pixels of padding; at density 2.0 that is 20 px on each side.
		int iPadding = (int)(10 * App.getDisplayMetrics(getContext()).density); 
		
		imageView.setImageBitmap(BitmapFactory.decodeFile(sPath));

		linearLayout.setGravity(Gravity.CENTER);
		linearLayout.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		linearLayout.setPadding(iPadding, iPadding, iPadding, iPadding);
		
		dlg.setTitle(R.string.app_name);
		dlg.setView(linearLayout);
		// A null listener for the positive button, so OK just closes the dialog.
		dlg.setPositiveButton(R.string.ok,  null);
		dlg.show();
	}
	//*****************************************************************************************************************************************************************************************************************************************************************
	protected void onThumbnailClicked()
	{
		// Opens the enlarged street view only when the file still exists; otherwise the tap does
		// nothing.
		if (m_cLocation.MapFileOther != null && m_cLocation.MapFileOther.length() > 0 && Utility.isFile(App.getStorageLocationLocationPictures(getContext()) + m_cLocation.MapFileOther) == true)
			showImageDialog(App.getStorageLocationLocationPictures(getContext()) + m_cLocation.MapFileOther);
	}
	//*****************************************************************************************************************************************************************************************************************************************************************
	protected void onMapClicked()
	{
		App.launchMap(getContext(), m_cLocation.Name, m_cLocation.Latitude, m_cLocation.Longitude);
	}
	//*****************************************************************************************************************************************************************************************************************************************************************
	public static String getMapFileNameStreetView(LocationInfo cLocation)
	{
		// Six decimals of latitude and longitude identify the file, for example
		// "map_loc_streetview_40.712800_-74.006000.png". String.format uses the default locale, so
		// the decimal separator follows it.
		return "map_loc_streetview_" + String.format("%.6f", cLocation.Latitude) + "_" + String.format("%.6f", cLocation.Longitude) + ".png";   
	}
	//*****************************************************************************************************************************************************************************************************************************************************************
	public static String getMapFileName(LocationInfo cLocation)
	{
		// Same scheme as the street view name plus the map type, so each type of one place has its
		// own cached file.
		return "map_loc_" + String.format("%.6f", cLocation.Latitude) + "_" + String.format("%.6f", cLocation.Longitude) + "_" + cLocation.MapType + ".png";   
	}


	public static int getMapScale(Context context)
	{
		// Get the system dimensions
		DisplayMetrics dm = App.getDisplayMetrics(context);
		

		// Use the scale=2 for larger screens
		int iMapScale = 1;
		// Screens with density 1.5 or more request scale 2, and getMapDimensions halves the pixel
		// size to match.
		if (dm.density >= 1.5)
			iMapScale = 2;
		
		return iMapScale;
	}
	
	/**
	 * Works from the smaller screen side. For 1080x1920 at density 3: scale 2, width 1080, height
	 * (int)(1080*0.66)=712 then 712/2=356, width 1080/2=540.
	 */
	public static Rect getMapDimensions(Context context)
	{
		Rect cRect = new Rect();
		
		// Get the system dimensions
		DisplayMetrics dm = App.getDisplayMetrics(context);

		int iScale = getMapScale(context);
		
		int iHeight = dm.heightPixels; 
		int iWidth  = dm.widthPixels;
		
		// Use the smallest dimension
		if (iWidth > iHeight)
			iWidth = iHeight;
		
		iHeight = (int)(iWidth*MAP_WIDTH_RATIO) / iScale;
		iWidth  = iWidth / iScale;
		
		cRect.left   = 0;
		cRect.top    = 0;
		cRect.right  =  iWidth;
		cRect.bottom = iHeight;
		
		return cRect;
	}
	
	public static Rect getMapDimensionsStreetView(Context context)
	{
		Rect cRect = new Rect();
		
		cRect.left   = 0;
		cRect.top    = 0;
		// A fixed 640 by 640 size, independent of the screen.
		cRect.right  = 640;
		cRect.bottom = 640;
		
		return cRect;
	}

	//*****************************************************************************************************************************************************************************************************************************************************************                 
	public static void getMaps(final Context context, final LocationInfo cLocation, final int iMapType, final LocationFillMapListener cLocationFillMapListener)
	{
		// We need some address
		if (cLocation == null || 
		   (Utility.isNullOrEmpty(cLocation.Company) && 
			Utility.isNullOrEmpty(cLocation.Street)  && 
			Utility.isNullOrEmpty(cLocation.City)    && 
			Utility.isNullOrEmpty(cLocation.State)   && 
			Utility.isNullOrEmpty(cLocation.Zip)     && 
			Utility.isNullOrEmpty(cLocation.Country) ))
		{
			Log.d(TAG, "getMap() No address data, unable to retrieve map");
			
			if (cLocationFillMapListener != null)
				cLocationFillMapListener.onResults(false, cLocation);
			
			return;
		}
		
		Thread thread = new Thread()
		{
			public void run()
			{
				boolean bSuccess = false;
				
				try
				{
					ArrayList<PlacesEntry> arrayPlacesEntry = PlacesAutocomplete.getAutocomplete(context, cLocation.getLocationText());
					
					// Proceeds only when the address text gives exactly one autocomplete result;
					// zero or several results count as failure.
					if (arrayPlacesEntry != null && arrayPlacesEntry.size() == 1)
					{
						PlacesEntry placesEntry = arrayPlacesEntry.get(0);
						if (placesEntry.getDetails(context) == true)
						{
							// The coordinates are written into the caller's LocationInfo before
							// any image is fetched, so it gains coordinates even if both downloads
							// later fail.
							cLocation.Latitude = placesEntry.DetailLatitude;
							cLocation.Longitude = placesEntry.DetailLongitude;
							
							// Use a thread runner to fetch the map and the street view
							ThreadRunner threadRunner = new ThreadRunner();
							
							threadRunner.setThreadRunnerListener(new ThreadRunner.ThreadRunnerListener()
							{
								@Override
								public void onStartRunnable(ThreadRunner threadRunner, Runnable runnable) 
								{
								}

								@Override
								public void onEndRunnable(ThreadRunner threadRunner, Runnable runnable) 
								{
								}

								@Override
								public void onCompleted(ThreadRunner threadRunner) 
								{
									// Reports true once both runnables have finished, even if one
									// of the downloads produced no bytes and its file name was
									// left unchanged.
									if (cLocationFillMapListener != null)
										cLocationFillMapListener.onResults(true, cLocation);
								}
							});							
							
							threadRunner.addRunnable(new Runnable() 
							{
								@Override
								public void run() 
								{
									byte[] bytesMap = null;
									
									// Get dimensions
									Rect rect = getMapDimensions(context);
									int iMapScale =  getMapScale(context);
									
									// Get the map file
									int iWidth        = rect.right - rect.left;
									int iHeight       = rect.bottom - rect.top;
									// With a null callback the call's return value is used as the
									// image bytes.
									bytesMap = PlacesAutocomplete.getMap(cLocation.Longitude, cLocation.Latitude, iWidth, iHeight, iMapScale, iMapType, null);
									
									if (bytesMap != null)
									{
										cLocation.MapFile = getMapFileName(cLocation);
										
										Utility.binaryToFile(App.getStorageLocationLocationPictures(context) + cLocation.MapFile, bytesMap);
									}
								}								
							});
							
							threadRunner.addRunnable(new Runnable() 
							{
								@Override
								public void run() 
								{
									byte[] bytesMap = null;
									
									// Get dimensions
									Rect rect = getMapDimensionsStreetView(context);
									
									// Get the map file
									int iWidth        = rect.right - rect.left;
									int iHeight       = rect.bottom - rect.top;
									bytesMap = PlacesAutocomplete.getStreetViewMap(cLocation.Latitude, cLocation.Longitude, iWidth, iHeight);
									
									if (bytesMap != null)
									{
										cLocation.MapFileOther = getMapFileNameStreetView(cLocation);
										
										Utility.binaryToFile(App.getStorageLocationLocationPictures(context) + cLocation.MapFileOther, bytesMap);
									}
								}								
							});
							
							// Start the sequence of threads
							threadRunner.start();

							// true here means the runner was started; success is reported later
							// from onCompleted, so the failure report below is skipped.
							bSuccess = true;
						}
					}
				}
				catch(Exception e)
				{
					// Any exception is logged, and the listener then gets false.
					Log.e(TAG, "getMaps() exception getting maps", e);
				}
				
				// If we weren't successful, report that here
				if (cLocationFillMapListener != null && bSuccess == false)
					cLocationFillMapListener.onResults(bSuccess, cLocation);
			}
		};
		
		thread.start();
	}
	//*****************************************************************************************************************************************************************************************************************************************************************                 
	private void onLongClickCardLayoutLocation() 
	{
		// Get the parent activity
		ArrayList<GenericOptionList.GenericOption> arrayOptions = new ArrayList<GenericOptionList.GenericOption>();
		BaseActivity activity;
		
		activity = (BaseActivity)getParentActivity();
		
	   	// The menu has a single option with id 1, "clear"; choosing it clears the location.
	   	arrayOptions.add(new GenericOptionList.GenericOption(1, getContext().getString(R.string.clear)));
				    		
		activity.showGenericSelection(arrayOptions, -1, false,new BaseActivity.SelectionDlgCallback() 
		{					
			public void onResult(ArrayList<Object> aSelected, boolean[] abChecked, int iWhichSelected) 
			{
				if (aSelected != null && aSelected.size() > 0)
				{
					GenericOptionList.GenericOption cGenericOption = (GenericOptionList.GenericOption)aSelected.get(0);
			    	if (cGenericOption.m_lID == 1)
			    		onClearLocation();
			    }
			}
			
			@Override
			public void onCancel()
			{
			}
		});
	}	
	//*****************************************************************************************************************************************************************************************************************************************************************                 
	private void onClearLocation()
	{
		// Clears the shared instance in place and reloads the views. That leaves an empty name and
		// address, so the placeholder map and the "no location" panel are shown.
		m_cLocation.clear();

		loadLocation(m_cLocation);
	}
	//****************************************************************************************************************************************************************************************************************************************************************************************************
	protected void saveLocation()
	{
	}	
	//*****************************************************************************************************************************************************************************************************************************************************************                 
	protected int radioMapIDToMapID(int iRadioID)
	{
		// Any other id gives MAPTYPE_OTHER, which loadMap(int, int) takes as the street view request.
		int iType = PlacesAutocomplete.MAPTYPE_OTHER;
		
		switch(iRadioID)
		{
			case R.id.radioButtonMapRoad:
			{
				iType = PlacesAutocomplete.MAPTYPE_ROADMAP;
				break;
			}
			case R.id.radioButtonMapSatellite:
			{
				iType = PlacesAutocomplete.MAPTYPE_SATELLITE;
				break;
			}
		}
		
		return iType;
	}
	//*****************************************************************************************************************************************************************************************************************************************************************                 
	public void setLocation(LocationInfo cLocation)
	{
		// Stores the reference without copying, so the dialog edits the caller's object directly.
		// Call it before show(), since onStart loads m_cLocation and onStop replaces it.
		m_cLocation = cLocation;
	}
	//*****************************************************************************************************************************************************************************************************************************************************************                 
	public void setLocationPickerDialogListener(LocationPickerDialogListener cLocationPickerDialogListener)
	{
		// Without a listener, onStop reports nothing and keeps the current location for the next
		// show.
		m_cLocationPickerDialogListener = cLocationPickerDialogListener;
	}
	//*****************************************************************************************************************************************************************************************************************************************************************                 
	public void setShowCompany(boolean bShowCompany)
	{
		// Only takes effect the next time the address card opens the editor.
		m_bShowCompany = bShowCompany;
	}
}
