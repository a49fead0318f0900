/*
 * Looks up addresses and places through Google Places, and builds image requests for static maps,
 * Street View and place photos. A search returns PlacesEntry objects that hold only raw Terms, a
 * place reference and types. The search runs either through the shared static PlacesClient
 * (getAutocompleteGoogle) or against the JSON web service (getAutocompleteOld). Calling getDetails
 * on an entry later fetches the place and splits its address into street, city, state, postal code
 * and country fields; entries built from contact data get those fields directly and keep no
 * reference. Every Places SDK call goes through Client, which initializeForContext creates from a
 * Context, and an optional shared session token from createSessionToken is copied into each entry
 * so its details request joins the search session. Network calls block the calling thread through
 * Tasks.await or a synchronous Inet.getPage, except getMap when it is given a callback.
 */
package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.zaldanix.ppp.Inet;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.PhotoMetadata;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FetchPhotoRequest;
import com.google.android.libraries.places.api.net.FetchPhotoResponse;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacesAutocomplete 
{
    /**
     * Tag passed to the Log calls of this class and of PlacesEntry and PlacesPhoto.
     */
    public static final String TAG = "PlacesAutocomplete";
    
    /**
     * Shared Places SDK client, built by initializeForContext and set back to null when that
     * method receives a null context. getDetailsGoogle and getAutocompleteGoogle test it for null
     * after initializing, but PlacesPhoto.getPhoto uses it directly, so a photo fetch needs an
     * earlier search or details call to have created it.
     */
    private static PlacesClient Client = null;
    /**
     * Compared by reference with the context handed to initializeForContext to decide whether a
     * new client must be created; it is cleared together with Client when that method gets a null
     * context.
     */
    private static Context ContextForClient = null;
    /**
     * Set by createSessionToken and cleared by clearSessionToken. While it is null, every
     * getAutocompleteGoogle call makes a fresh token of its own, so separate searches do not share
     * a session.
     */
    private static AutocompleteSessionToken SessionToken = null;
    
	/**
	 * Web-service endpoints used by the JSON-based methods: URL by getAutocompleteOld, URL_PLACES
	 * by getDetailsOld and getZipcode, and the other three by getMap, getPhoto and
	 * getStreetViewMap.
	 */
	public static final String URL = "https://maps.googleapis.com/maps/api/place/autocomplete/json";
	public static final String URL_PLACES = "https://maps.googleapis.com/maps/api/place/details/json";
    public static final String URL_STATICMAPS = "https://maps.googleapis.com/maps/api/staticmap";
    public static final String URL_PHOTOS = "https://maps.googleapis.com/maps/api/place/photo";
    public static final String URL_STREETVIEW = "https://maps.googleapis.com/maps/api/streetview";

	/**
	 * Values for iType; only getAutocompleteOld turns them into a "types" query parameter, and
	 * AUTOCOMPLETETYPE_NONE, like any unknown value, adds no type filter.
	 */
	public static final int AUTOCOMPLETETYPE_NONE = 0;
	public static final int AUTOCOMPLETETYPE_GEOCODE = 1;
	public static final int AUTOCOMPLETETYPE_ESTABLISHMENT = 2;
	public static final int AUTOCOMPLETETYPE_CITIES = 3;
	public static final int AUTOCOMPLETETYPE_REGIONS = 4;
	
    /**
     * getMap maps SATELLITE, TERRAIN and HYBRID to their maptype parameter; every other value,
     * MAPTYPE_OTHER included, is requested as a roadmap.
     */
    public static final int MAPTYPE_OTHER = -1;
    public static final int MAPTYPE_ROADMAP = 0;
    public static final int MAPTYPE_SATELLITE = 1;
    public static final int MAPTYPE_TERRAIN = 2;
    public static final int MAPTYPE_HYBRID = 3;
    
    public static final int MAPSOURCE_BING = 0;
    public static final int MAPSOURCE_GOOGLE = 1;
    public static final int MAPSOURCE_OPENSTREETMAP = 2;
    /**
     * Source used by getDetails(Context) and by the getAutocomplete overloads that take no
     * explicit source; being a mutable static, a change affects all later calls.
     */
    public static int MAPSOURCE = MAPSOURCE_GOOGLE;
	
	/**
	 * Counts Places SDK requests issued by getDetailsGoogle and getAutocompleteGoogle; it is
	 * raised before each request is sent, so failed requests are counted too. getAPIUsages reads
	 * it and clearAPIUsages resets it.
	 */
	private static int m_iAPIUsages = 0;
	
	/**
	 * One address or place result. Search methods fill Terms, ReferenceKey and Types; getDetails
	 * then fills the Detail fields, while the contact-based lookups fill the Detail fields
	 * directly. getMap reads the coordinates and may write MapColor and MapLabel.
	 */
	public static class PlacesEntry
	{
	    public static final String TYPE_STREET_ADDRESS = "street_address";  // Types to be used in the ArrayList of Type which can be found in the PlacesAutocomplete.PlacesEntry class
	    public static final String TYPE_STREET_NUMBER = "street_number";
        public static final String TYPE_ESTABLISHMENT = "establishment";
        public static final String TYPE_FOOD = "food";
        public static final String TYPE_CAFE = "cafe";
        public static final String TYPE_GEOCODE = "geocode";
        
        public static final String MAPCOLOR_BLACK = "black";                // * All the various colors that can be used with PlacesAutocomplete.getMap(...)
        public static final String MAPCOLOR_BROWN = "brown";                // * getColorRGB() translates these string values into RGB values
        public static final String MAPCOLOR_GREEN = "green";
        public static final String MAPCOLOR_PURPLE = "purple";
        public static final String MAPCOLOR_YELLOW = "yellow";
        public static final String MAPCOLOR_BLUE = "blue";
        public static final String MAPCOLOR_GRAY = "gray";
        public static final String MAPCOLOR_ORANGE = "orange";
        public static final String MAPCOLOR_RED = "red";
        public static final String MAPCOLOR_WHITE = "white";
        
        /**
         * Values for fillDetailsFromTerms telling it how to map Terms to fields: STARTFIELD_NAME
         * reads terms from the end backwards, and the others read positionally from term 1 and
         * skip the fields before the chosen one.
         */
        public static final int STARTFIELD_STREET = 1;
		public static final int STARTFIELD_CITY = 2;
		public static final int STARTFIELD_STATE = 3;
		public static final int STARTFIELD_ZIP = 4;
		public static final int STARTFIELD_COUNTRY = 5;
        public static final int STARTFIELD_COMPANY = 6;
        public static final int STARTFIELD_LOCATION = 7;
        public static final int STARTFIELD_NAME = 8;
		
		public ArrayList<String> Terms = new ArrayList<String>();    // * Terms parsed out of a Google Places AutoComplete result
		/**
		 * getDetailsGoogle adds one PlacesPhoto holding the photo metadata list of the place on
		 * each successful fetch, while getDetailsOld adds one PlacesPhoto per photo in the JSON
		 * response.
		 */
		public ArrayList<PlacesPhoto> Photos = new ArrayList<PlacesPhoto>();
        
		public String ReferenceKey = null;                  // * A reference to the details of the POI
		/**
		 * Token of the search that produced this entry; getDetailsGoogle passes it to fetchPlace
		 * so the details request is tied to that autocomplete session. Entries from
		 * getAutocompleteOld or from contacts leave it null.
		 */
		public AutocompleteSessionToken SessionTokenForEntry = null;
		
        public String DetailName = null;                    // * The Name of the POI
		public String DetailFormattedAddress = null;        // * The full formatted address
		public String DetailStreet = null;
		public String DetailCity = null;
		public String DetailState = null;
		/**
		 * Long state name when getDetailsOld finds one; every other path copies DetailState into
		 * it.
		 */
		public String DetailStateLong = null;
		public String DetailPostalCode = null;
		public String DetailCountry = null;
        public String DetailPhoneNumber = null;
        public String DetailURL = null;                     // * The URL of the POI
        public String DetailCounty = null;                  // * The county where the POI is located
		public double DetailLongitude = 0.0;                //Longitude of an address from a Google Places API
		public double DetailLatitude = 0.0;
        public String DetailPhoneNumberLabel = null;
        public String DetailCompany = null;
		
		public ArrayList<String> Types = new ArrayList<String>();   // * The types of the Address (ie. "street_address")
		
		/**
		 * Set only after a successful details fetch; getDetailsGoogle then returns true at once
		 * without a new request, and the stored fields stay as they were.
		 */
		public boolean m_bRetrievedDetails = false;
		
		public String MapLabel = null;                      // * The Label to be used to mark the POI on a static image map.
		public String MapColor = null;                      // * The Color of the Marker Name to be used on a static image map
        public float MapColorHue = 0;
        
		@Override
		public boolean equals(Object o)
		{
            // super.equals is the identity test, so the field comparison below runs only for two
            // distinct PlacesEntry objects.
            boolean bReturn = super.equals(o);;
		    
            if (!bReturn && o instanceof PlacesEntry)
            {
                PlacesEntry that = (PlacesEntry)o;
                
                // The nested ifs act as one AND: name, street, city, state, postal code and
                // country must all compare the same under Utility.isStringSame, and any single
                // mismatch leaves bReturn false.
                if (Utility.isStringSame(DetailName, that.DetailName, true, true))
                if (Utility.isStringSame(DetailStreet, that.DetailStreet, true, true))
                if (Utility.isStringSame(DetailCity, that.DetailCity, true, true))
                if (Utility.isStringSame(DetailState, that.DetailState, true, true))
                if (Utility.isStringSame(DetailPostalCode, that.DetailPostalCode, true, true))
                if (Utility.isStringSame(DetailCountry, that.DetailCountry, true, true))
                    bReturn = true;
            }
		    
		    return bReturn;
		}
		
		/**
		 * get, size and add wrap Terms and are what fillDetailsFromTerms and the search methods
		 * use to read and build the term list; get throws for an index outside 0..size()-1, as
		 * ArrayList does.
		 */
		public String get(int iIndex)
		{
			return Terms.get(iIndex);
		}
		
		public int size()
		{
			return Terms.size();
		}
		
		public void add(String sEntry)
		{
			Terms.add(sEntry);
		}
		
		public boolean getDetails(Context context)
		{
		    return getDetails(context, MAPSOURCE);
		}
		
		/**
		 * MAPSOURCE_BING and MAPSOURCE_OPENSTREETMAP go to their own methods; any other value,
		 * unknown ones included, uses the Google path.
		 */
		public boolean getDetails(Context context, int iSource)
		{
		    if (iSource == MAPSOURCE_BING)
		        return getDetailsBing(context);
            else if (iSource == MAPSOURCE_OPENSTREETMAP)
                return getDetailsOpenStreetMap(context);
		        
		    return getDetailsGoogle(context);
		}
		
		/**
		 * Fetches the place for ReferenceKey through the Places SDK and fills the Detail fields,
		 * Terms and Photos. It returns false when Play services are missing, there is no
		 * reference, the client cannot be built, or the request fails, and true when fields were
		 * filled or an earlier call already succeeded. The call blocks until the response arrives.
		 */
		public boolean getDetailsGoogle(Context context)
		{
		    if (App.isGooglePlayServicesAvailable(context) == false)
                return false;
		    
            if (m_bRetrievedDetails)
                return true;

            // ReferenceKey holds the place ID set by getAutocompleteGoogle; entries built from
            // contacts have none, so they can never be fetched here.
            if (ReferenceKey == null)
                return false;

            // Check for quota
            if (PlacesAutocomplete.checkPlacesAPIQuota(context) == false)
                return false;
		    
            boolean bReturn = false;
            
            try
            {
                // May create Client or, for a null context, clear it; the null test below turns
                // that case into a false result.
                initializeForContext(context);
                if (Client == null)
                    return false;
                
                m_iAPIUsages++;
            
                List<Place.Field> lFields = Arrays.asList(
                        Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS,
                        Place.Field.NAME, Place.Field.ADDRESS_COMPONENTS, Place.Field.LAT_LNG,
                        Place.Field.PHONE_NUMBER, Place.Field.WEBSITE_URI, Place.Field.PHOTO_METADATAS);

                // Construct a request object, passing the place ID and fields array.
                FetchPlaceRequest.Builder b = FetchPlaceRequest.builder(ReferenceKey, lFields);
                // The token is optional; without it the request is sent outside any autocomplete
                // session.
                if (SessionTokenForEntry != null)
                    b.setSessionToken(SessionTokenForEntry);
                
                FetchPlaceRequest request = b.build();
                
                // Wait for the response
                Task<FetchPlaceResponse> response = Client.fetchPlace(request);
                if (response != null)
                {
                    // Tasks.await blocks until the task finishes and throws if it failed; the
                    // catch below then logs the error and leaves bReturn false, so the entry is
                    // not marked as retrieved.
                    FetchPlaceResponse result = Tasks.await(response);
                    if (result != null)
                    {
                        Place place = result.getPlace();
                        Log.d(TAG, "Details: Address=" + place.getAddress() + ", Name=" + place.getName() + ", Locale=" + place.getAddressComponents().toString());

                        if (place.getAddress() != null && place.getName() != null)
                        {
                            // Rebuilds Terms from the formatted address and name, then parses them
                            // from the end. Example: address "1 Main St, Springfield, IL 62701,
                            // USA" with name "Acme" gives Terms [Acme, 1 Main St, Springfield, IL,
                            // 62701, USA], which yields country USA, postal code 62701, state IL,
                            // city Springfield, street "1 Main St" and, for an entry not typed as
                            // a street address, name Acme.
                            if (fillTermsFromFullAddress(place.getAddress().toString(), place.getName().toString()))
                                fillDetailsFromTerms(STARTFIELD_NAME);
                        }
                        
                        if (place.getAddress() != null)
                        {
                            // The whole formatted address becomes the street only when parsing
                            // produced no street, so a parsed street is never overwritten.
                            if (Utility.isNullOrEmpty(DetailStreet))
                                DetailStreet = place.getAddress().toString();
                            
                            // Name and formatted address are written after the parse, so the SDK
                            // values replace whatever fillDetailsFromTerms derived for them.
                            DetailFormattedAddress = place.getAddress().toString();
                        }

                        if (place.getLatLng() != null)
                        {
                            DetailLatitude = place.getLatLng().latitude;
                            DetailLongitude = place.getLatLng().longitude;
                        }
                        
                        if (place.getName() != null)
                            DetailName = place.getName().toString();

                        if (place.getPhoneNumber() != null)
                            DetailPhoneNumber = place.getPhoneNumber().toString();

                        if (place.getWebsiteUri() != null)
                            DetailURL = place.getWebsiteUri().toString();

                        // * Keep the photo metadata so the photos can be fetched later
                        PlacesPhoto photo = new PlacesPhoto();
                        photo.PhotoReferences = new ArrayList<PhotoMetadata>();
                        if (place.getPhotoMetadatas() != null)
                            photo.PhotoReferences.addAll(place.getPhotoMetadatas());
                        Photos.add(photo);
                        
                        bReturn = true;
                    }
                }
            }
            catch (Exception ex)
            {
                Log.e(TAG, "getDetails()", ex);
            }
            
            // Only a successful fetch is cached; after a failure the next call tries again.
            if (bReturn)
                m_bRetrievedDetails = true;
		    
			return bReturn;
		}
        
		public boolean getDetailsBing(Context context)
		{
		    return true;
		}
		
		public boolean getDetailsOpenStreetMap(Context context)
		{
            return true;
		}
		
		/**
		 * Details through the JSON web service using the older "reference" parameter and a
		 * synchronous Inet request. It returns true once address_components was parsed, and false
		 * for an empty reference, a failed download, a non-OK status or a parse error.
		 */
		public boolean getDetailsOld()
		{
            Inet inet = new Inet();
            
            if (ReferenceKey != null && ReferenceKey.length() != 0)
            {		    
                boolean bReturn = false;

                String strRequest = URL_PLACES + "?reference=" + Uri.encode(ReferenceKey);
                strRequest += "&sensor=" + Uri.encode("true");
                strRequest += "&key=" + Uri.encode(getAPIKey());

                Log.d(TAG, "getDetails() " + hideAPIKey(strRequest));
                byte[] location = inet.getPage(strRequest, null);
                if (location != null)
                {
                    String strJSON = new String(location);
                    Log.d(TAG, "getDetails() JSON: " + strJSON);

                    try
                    {
                        JSONObject json = new JSONObject(strJSON);
                        String strStatus = json.getString("status");
                        // Any status other than OK is logged; only OK is parsed below, so other
                        // statuses return false.
                        if (strStatus != null && strStatus.equalsIgnoreCase("OK") == false)
                        {
                            Log.d(TAG, "getAutocomplete() Status: " + strStatus);
                        }

                        if (strStatus.equalsIgnoreCase("OK"))
                        {
                            JSONObject resultObject = json.getJSONObject("result");
                            if (resultObject != null)
                            {
                                JSONArray jsonAddressComponents = resultObject.getJSONArray("address_components");
                                if (jsonAddressComponents != null)
                                {
                                    // Clears the address fields first so values from an earlier
                                    // lookup cannot mix with this response.
                                    DetailStreet = null;
                                    DetailCity = null;
                                    DetailState = null;
                                    DetailPostalCode = null;
                                    DetailCountry = null;
                                    DetailCounty = null;
                                    
                                    String strStreetNumber = null;
                                    String strRoute = null;
                                    String strSubpremise = null;		// * Suite/Apt. Number
                                    String strSublocality = null;
                                    
                                    int iCount = jsonAddressComponents.length();
                                    for (int iIndex=0; iIndex<iCount; iIndex++)
                                    {
                                        JSONObject jsonAddressComponent = jsonAddressComponents.getJSONObject(iIndex);
                                        if (jsonAddressComponent != null)
                                        {
                                            JSONArray jsonAddressTypes = jsonAddressComponent.getJSONArray("types");
                                            if (jsonAddressTypes != null)
                                            {
                                                int iTypeCount = jsonAddressTypes.length();
                                                // A component can list several types and each one is
                                                // matched; when two components share a type, the
                                                // later one overwrites the earlier value.
                                                for (int iTypeIndex=0; iTypeIndex<iTypeCount; iTypeIndex++)
                                                {
                                                    String strType = jsonAddressTypes.getString(iTypeIndex);
                                                    if (strType != null && strType.equalsIgnoreCase("postal_code"))
                                                        DetailPostalCode = jsonAddressComponent.getString("short_name");
                                                    else if (strType != null && strType.equalsIgnoreCase("locality"))
                                                        DetailCity = jsonAddressComponent.getString("short_name");
                                                    else if (strType != null && strType.equalsIgnoreCase("country"))
                                                        DetailCountry = jsonAddressComponent.getString("short_name");
                                                    else if (strType != null && strType.equalsIgnoreCase("administrative_area_level_1"))
                                                    {
                                                        // Short name is usually the abbreviation and long
                                                        // name the full name; both are kept so callers can
                                                        // choose.
                                                        DetailState = jsonAddressComponent.getString("short_name");
                                                        DetailStateLong = jsonAddressComponent.getString("long_name");
                                                    }
                                                    else if (strType != null && strType.equalsIgnoreCase("street_number"))
                                                        strStreetNumber = jsonAddressComponent.getString("short_name");
                                                    else if (strType != null && strType.equalsIgnoreCase("route"))
                                                        strRoute = jsonAddressComponent.getString("short_name");
                                                    else if (strType != null && strType.equalsIgnoreCase("subpremise"))
                                                        strSubpremise = jsonAddressComponent.getString("short_name");
                                                    else if (strType != null && strType.equalsIgnoreCase("sublocality"))
                                                        strSublocality = jsonAddressComponent.getString("short_name");
                                                    else if (strType != null && strType.equalsIgnoreCase("administrative_area_level_2"))
                                                        DetailCounty = jsonAddressComponent.getString("short_name");
                                                }
                                            }
                                        }
                                    }
                                    
                                    // Starting from an empty street keeps the concatenations below
                                    // from ever producing the text "null".
                                    if (DetailStreet == null)
                                        DetailStreet = "";
                                    
                                    // Example: street_number "12", route "Oak Ave", subpremise
                                    // "4B" and sublocality "Downtown" give "12 Oak Ave 4B,
                                    // Downtown"; with only a route the street is just the route.
                                    if (strRoute != null)
                                    {
                                        if (strStreetNumber != null)
                                            DetailStreet = strStreetNumber + " " + strRoute;
                                        else
                                            DetailStreet = strRoute;
                                    }
                                    else if (strStreetNumber != null)
                                        DetailStreet = strStreetNumber;
                                    
                                    if (strSubpremise != null)
                                        DetailStreet += " " + strSubpremise;
                                    
                                    if (strSublocality != null && strSublocality.length() > 0)
                                    {
                                        if (DetailStreet != null && DetailStreet.length() > 0)
                                            DetailStreet += ", ";
                                        DetailStreet += strSublocality;
                                    }
                                    
                                    // * Drop the state if it only repeats the city
                                    if (DetailCity != null && DetailState != null)
                                    if (DetailCity.equalsIgnoreCase(DetailState))
                                        DetailState = null;

                                    bReturn = true;
                                }

                                // getJSONObject throws when geometry is missing; the outer catch
                                // then skips the optional fields and the retrieved flag, but
                                // bReturn is already true, so the method still reports success.
                                JSONObject jsonGeometry = resultObject.getJSONObject("geometry");
                                if (jsonGeometry != null)
                                {
                                    JSONObject jsonLocation = jsonGeometry.getJSONObject("location");
                                    if (jsonLocation != null)
                                    {
                                        DetailLatitude = jsonLocation.getDouble("lat");
                                        DetailLongitude = jsonLocation.getDouble("lng");
                                    }
                                }

                                // * The following fields are optional
                                try
                                {
                                    DetailFormattedAddress = resultObject.getString("formatted_address");
                                }
                                catch (JSONException e)
                                {
                                }
                                
                                try
                                {
                                    DetailName = resultObject.getString("name");
                                }
                                catch (JSONException e)
                                {
                                }
                                
                                try
                                {
                                    DetailPhoneNumber = resultObject.getString("international_phone_number");
                                }
                                catch (JSONException e)
                                {
                                }

                                try
                                {
                                    DetailURL = resultObject.getString("url");
                                }
                                catch (JSONException e)
                                {
                                }

                                // A two-letter code is turned into a display name: the device's
                                // own country uses its locale's name (for example "US" on a US
                                // device becomes "United States"), and any other code goes through
                                // countryCodeToName.
                                if (DetailCountry != null && DetailCountry.length() == 2)
                                {
                                    if (Locale.getDefault().getCountry().equalsIgnoreCase(DetailCountry))
                                        DetailCountry = Locale.getDefault().getDisplayCountry();
                                    else
                                        DetailCountry = PlacesAutocomplete.countryCodeToName(DetailCountry);
                                }
                                
                                try
                                {
                                    // Types are appended to what the entry already holds, so
                                    // calling this twice on the same entry adds the same types
                                    // twice.
                                    JSONArray jsonTypes = resultObject.getJSONArray("types");
                                    if (jsonTypes != null && jsonTypes.length() > 0)
                                    {
                                        int iCount = jsonTypes.length();
                                        for (int iIndex=0; iIndex<iCount; iIndex++)
                                            Types.add(jsonTypes.getString(iIndex));
                                    }
                                }
                                catch (JSONException e)
                                {
                                }
                                
                                try
                                {
                                    JSONArray jsonPhotos = resultObject.getJSONArray("photos");
                                    if (jsonPhotos != null && jsonPhotos.length() > 0)
                                    {
                                        int iCount = jsonPhotos.length();
                                        for (int iIndex=0; iIndex<iCount; iIndex++)
                                        {
                                            JSONObject jsonPhoto = jsonPhotos.getJSONObject(iIndex);
                                            
                                            PlacesPhoto photo = new PlacesPhoto();
                                            // A photo missing height, width or photo_reference
                                            // throws into the catch that wraps the whole photo
                                            // loop, so that photo and all later ones are skipped.
                                            photo.Height = jsonPhoto.getInt("height");
                                            photo.Width = jsonPhoto.getInt("width");
                                            photo.PhotoReference = jsonPhoto.getString("photo_reference");
                                            
                                            try
                                            {
                                                JSONArray jsonAttributions = jsonPhoto.getJSONArray("html_attributions");
                                                int iAttributionCount = jsonAttributions.length();
                                                for (int jIndex=0; jIndex<iAttributionCount; jIndex++)
                                                    photo.HtmlAttributions.add(jsonAttributions.getString(jIndex));
                                                
                                                // A photo is kept only when its html_attributions
                                                // array parses; otherwise just that photo is dropped
                                                // and the loop continues.
                                                Photos.add(photo);
                                            }
                                            catch (JSONException e)
                                            {
                                            }
                                        }
                                    }
                                }
                                catch (JSONException e)
                                {
                                }

                                // * We successfully got the details for this entry
                                m_bRetrievedDetails = true;
                            }
                        }
                        else if (strStatus.equalsIgnoreCase("OVER_QUERY_LIMIT"))
                        {
                        }
                    }
                    catch (JSONException e)
                    {
                        Log.e(TAG, "JSONObject() exception", e);
                    }
                }
                
                Log.d(TAG, "getDetails()");
                return bReturn;
            }
            
            return false;
		}
		
        /**
         * Single-argument form: no name term is placed ahead of the address parts.
         */
        private boolean fillTermsFromFullAddress(String strAddress)
        {
            return fillTermsFromFullAddress(strAddress, null);
        }

        /**
         * Splits a comma-separated address into trimmed parts and rebuilds Terms, expanding the
         * part that holds the postal code into separate state and postal terms. It returns false
         * and leaves Terms unchanged when the address is null or has fewer than two parts.
         */
        private boolean fillTermsFromFullAddress(String strAddress, String strName)
        {
            String[] strAddressParts = Utility.splitString(strAddress, ",");
            if (strAddressParts != null && strAddressParts.length > 1)
            {
                for (int iIndex=0; iIndex<strAddressParts.length; iIndex++)
                    strAddressParts[iIndex] = strAddressParts[iIndex].trim();
                
                // * Try to find the state and postal code
                int iPostalFieldIndex = -1;
                String strState = null;
                String strPostalCode = null;
                
                int iCombinedStateAndPostalCodeFieldIndex = -1;
                String strState_AND_PostalCodeField = null;
                
                // Scans from the last part backwards because the postal code part normally sits
                // near the end; the first match stops the scan.
                for (int iIndex=strAddressParts.length-1; iIndex>=0; iIndex--)
                {
                    // * Try the split fields first
                    if (strAddressParts[iIndex].length() >= 8 && strAddressParts[iIndex].charAt(2) == ' ')
                    {
                        strState = strAddressParts[iIndex].substring(0, 2);
                        strPostalCode = strAddressParts[iIndex].substring(3);
                        
                        if (Utility.isNumber(strPostalCode) || Utility.isNumber(strPostalCode.replace("-", "")))
                        {
                            iPostalFieldIndex = iIndex;
                            break;
                        }
                    }

                    // * Check for a combined field holding a postal code and a name in the second to last part
                    if (iIndex == strAddressParts.length-2)
                    if (strAddressParts[iIndex].contains(" "))
                    {
                        int iSeperatorIndex = strAddressParts[iIndex].indexOf(" ");
                        String strTempState = strAddressParts[iIndex].substring(0, iSeperatorIndex).trim();
                        String strTempPostalCode = strAddressParts[iIndex].substring(iSeperatorIndex+1).trim();
                        
                        if (Utility.isNumber(strTempState) && strTempPostalCode.indexOf(" ") < 0)
                        {
                            iCombinedStateAndPostalCodeFieldIndex = iIndex;
                            strState_AND_PostalCodeField = strTempPostalCode;

                            strState = "";
                            strPostalCode = strTempState;
                            iPostalFieldIndex = -1;
                            break;
                        }
                        else if (Utility.hasNumber(strTempState) == false && Utility.hasNumber(strTempPostalCode))
                        {
                            strPostalCode = strTempPostalCode;
                            iPostalFieldIndex = -1;
                            
                            strState = "";
                            iCombinedStateAndPostalCodeFieldIndex = iIndex;
                            strState_AND_PostalCodeField = strTempState;
                            break;
                        }
                    }
                }
                
                // * Fill in the terms of the current Full Address
                Terms.clear();

                // * The first entry is the Name if it is not the same as the first part of the Full Address
                if (Utility.isNullOrEmpty(strName) == false && strAddressParts[0].equalsIgnoreCase(strName) == false)
                    Terms.add(strName);
                
                // The postal part expands into two terms (state, postal code), and a combined part
                // into three (extra word, empty state, postal code). Example: "Unter den Linden 1,
                // 10117 Berlin, Germany" gives [Unter den Linden 1, Berlin, "", 10117, Germany];
                // the empty state term keeps the positions that fillDetailsFromTerms reads from
                // the end lined up.
                for (int iIndex=0; iIndex<strAddressParts.length; iIndex++)
                {
                    if (iIndex == iPostalFieldIndex)
                    {
                        Terms.add(strState);
                        Terms.add(strPostalCode);
                    }
                    else if (iIndex == iCombinedStateAndPostalCodeFieldIndex)
                    {
                        Terms.add(strState_AND_PostalCodeField);
                        Terms.add(strState);
                        Terms.add(strPostalCode);
                    }
                    else
                        Terms.add(strAddressParts[iIndex]);
                }
                
                return true;
            }
            
            return false;
        }
		
		/**
		 * Maps Terms onto the Detail fields. STARTFIELD_NAME reads from the end (country, optional
		 * postal code, state, city, street, then name), while the other modes read positionally
		 * from term 1, where term 0 is the full description added by the search. Fields whose
		 * terms are missing keep their old values.
		 */
		protected void fillDetailsFromTerms(int iStartField)
		{
			// Starts at 1 because getAutocompleteOld stores the full description as term 0, ahead
			// of the individual terms.
			int iCurrentTermIndex = 1;
			int iStreetFields = 6;

            // * If there is no term information we have nowhere to start, just return
            if (Terms.size() == 0)
                return;
            
            // * One term might be the full address, parse it down to level(s).
            if (size() == 1)
            {
                String strFullAddress = Terms.get(0);
                
                // A lone term is treated as a full address and split; when it has no comma the
                // split fails, Terms keeps the one term, and the parse below works on just that.
                fillTermsFromFullAddress(strFullAddress);
                DetailFormattedAddress = strFullAddress;
            }
            
            int iTermCount = size();
			if (iStartField == STARTFIELD_NAME)
			{
			    int iTermIndex = iTermCount-1;
		        
		        if (iTermIndex >= 0)
		        {
                    DetailCountry = get(iTermIndex--);
		        }

		        if (iTermIndex >= 0)
		        {
                    // && binds tighter than ||: the term is a postal code when, dashes removed, it
                    // has at least three characters and is numeric, or when it contains any digit
                    // and at least one term lies before it. "62701" qualifies either way, and
                    // "SW1A 1AA" qualifies by the second test.
                    if (get(iTermIndex).replace("-", "").length() >= 3 && Utility.isNumber(get(iTermIndex)) || (iTermIndex >= 1 && Utility.hasNumber(get(iTermIndex))))
                        DetailPostalCode = Terms.get(iTermIndex--);
		        }

		        if (iTermIndex >= 0)
		        {
		            DetailState = get(iTermIndex--);
		        }

		        if (iTermIndex >= 0)
                    DetailCity = get(iTermIndex--);

		        if (iTermIndex >= 0)
		            DetailStreet = get(iTermIndex--);

		        // A street-address entry prepends up to two more earlier terms to the street and
		        // uses the street as its name; otherwise terms are prepended only while the index
		        // is above 0, so term 0 is left for DetailName.
		        if (isStreetAddress())
		        {
		            if (iTermIndex >= 0)
		            {
		                DetailStreet = get(iTermIndex--) + " " + DetailStreet;
		            }
                    
		            if (iTermIndex >= 0)
		            {
		                DetailStreet = get(iTermIndex--) + " " + DetailStreet;
		            }
                    
                    DetailName = DetailStreet;
		        }
                else
                {
                    if (iTermIndex > 0)
                        DetailStreet = get(iTermIndex--) + " " + DetailStreet;

                    if (iTermIndex > 0)
                        DetailStreet = get(iTermIndex--) + " " + DetailStreet;

                    if (iTermIndex >= 0)
                        DetailName = get(iTermIndex--);
                }
		        
		        // Terms carry only one form of the state, so the long form copies it.
		        DetailStateLong = DetailState;
			}
			else
			{
			    // * Term 0 is the full address, the fields always start at term 1.
			    // * iFirstField is the first field level to fill in (1 = street, 2 = city, 3 = state, 4 = country)
			    int iFirstField = 1;
			    // Street thresholds on the total term count: above iSecondStreetFields the street
			    // takes a second term, and above iStreetFields a third. Example for
			    // STARTFIELD_STREET: [desc, Suite 5, 1 Main St, Springfield, IL, USA] has 6 terms,
			    // which is above 5 but not above 6, so the street is "Suite 5, 1 Main St", then
			    // city Springfield, state IL, country USA.
			    int iSecondStreetFields = 5;

				// Any value not listed, STARTFIELD_LOCATION included, keeps the defaults and
				// behaves like STARTFIELD_STREET.
				if (iStartField == STARTFIELD_STREET)
	            {
	                iFirstField = 1;
	    		    iStreetFields = 6;
	            }
	            else if (iStartField == STARTFIELD_CITY)
	            {
	                iFirstField = 2;
	                iStreetFields = 6;
	            }
	            else if (iStartField == STARTFIELD_STATE)
	            {
	                iFirstField = 3;
	                iStreetFields = 6;
	            }
	            else if (iStartField == STARTFIELD_COUNTRY)
	            {
	                iFirstField = 4;
	                iStreetFields = 6;
	            }
	            else if (iStartField == STARTFIELD_ZIP)
	            {
	                // ZIP starts at the city like STARTFIELD_CITY but later reads a postal code
	                // term between state and country.
	                iFirstField = 2;
	                iStreetFields = 6;
	            }
	            else if (iStartField == STARTFIELD_COMPANY)
	            {
	                // In company mode the name uses up one term, so both street thresholds rise by
	                // one to keep the same number of terms for the street.
	                iFirstField = 1;
	                iStreetFields = 7;
	                iSecondStreetFields = 6;
	            }
	            
                if (iFirstField <= 1 && iCurrentTermIndex < iTermCount)
                {
                    if (iStartField == STARTFIELD_COMPANY)
                        DetailName = get(iCurrentTermIndex++);

		            if (iCurrentTermIndex < iTermCount)
		                DetailStreet = get(iCurrentTermIndex++);
		            
		            if (iTermCount > iSecondStreetFields)
		            if (iCurrentTermIndex < iTermCount)
		                DetailStreet += ", " + get(iCurrentTermIndex++);
		            
		            if (iTermCount > iStreetFields)
		            if (iCurrentTermIndex < iTermCount)
	                    DetailStreet += ", " + get(iCurrentTermIndex++);
                }
		        
		        if (iFirstField <= 2 && iCurrentTermIndex < iTermCount)
                    DetailCity = get(iCurrentTermIndex++);
		        
		        if (iFirstField <= 3 && iCurrentTermIndex < iTermCount)
		        {
                    DetailState = get(iCurrentTermIndex++);
                    DetailStateLong = DetailState;
		        }
		        
		        // The postal code is read only in ZIP mode; in every other mode the term after the
		        // state is taken as the country.
		        if (iFirstField <= 4 && iCurrentTermIndex < iTermCount)
		        {
    		        if (iStartField == STARTFIELD_ZIP)
    	                DetailPostalCode = get(iCurrentTermIndex++);
    		        
    		        if (iCurrentTermIndex < iTermCount)
    		            DetailCountry = get(iCurrentTermIndex++);
		        }
			}
		}
		
		/**
		 * True when any entry of Types equals "establishment", ignoring case; an empty Types list
		 * gives false.
		 */
		public boolean isCompany()
		{
		    boolean bReturn = false;
		    boolean bEstablishment = false;

            for (String strType : Types)
            {
                if (strType.equalsIgnoreCase("establishment"))
                    bEstablishment = true;
            }
		    
            if (bEstablishment == true)
                bReturn = true;
            
            return bReturn;
		}
		
		/**
		 * True when Types holds "street_address" or "street_number", ignoring case. It decides how
		 * fillDetailsFromTerms builds the street and name in STARTFIELD_NAME mode.
		 */
		public boolean isStreetAddress()
		{
            boolean bReturn = false;
            boolean bStreetAddress = false;
            boolean bStreetNumber = false;

            for (String strType : Types)
            {
                if (strType.equalsIgnoreCase("street_address"))
                    bStreetAddress = true;
                else if (strType.equalsIgnoreCase("street_number"))
                    bStreetNumber = true;
            }
            
            if (bStreetAddress == true || bStreetNumber == true)
                bReturn = true;
		    
            return bReturn;
		}
		
		/**
		 * Converts a MAPCOLOR name (matched ignoring case) or a six-digit hex string into an
		 * Android color. Null, empty and unparseable input give Color.TRANSPARENT; a leading "#"
		 * also fails to parse and gives TRANSPARENT.
		 */
		public static int getColorRGB(String strColor)
		{
		    int iColor = Color.TRANSPARENT;
		    if (strColor == null)
		        return iColor;
		    
		    if (strColor.length() == 0)
                return iColor;
            
            if (strColor.equalsIgnoreCase(MAPCOLOR_BLACK))
                iColor = Color.BLACK;
            else if (strColor.equalsIgnoreCase(MAPCOLOR_BROWN))
                iColor = Color.rgb(165, 42, 42);
            else if (strColor.equalsIgnoreCase(MAPCOLOR_GREEN))
                iColor = Color.GREEN;
            else if (strColor.equalsIgnoreCase(MAPCOLOR_PURPLE))
                iColor = Color.rgb(128, 0, 128);
            else if (strColor.equalsIgnoreCase(MAPCOLOR_YELLOW))
                iColor = Color.YELLOW;
            else if (strColor.equalsIgnoreCase(MAPCOLOR_BLUE))
                iColor = Color.BLUE;
            else if (strColor.equalsIgnoreCase(MAPCOLOR_GRAY))
                iColor = Color.GRAY;
            else if (strColor.equalsIgnoreCase(MAPCOLOR_ORANGE))
                iColor = Color.rgb(255, 165, 0);
            else if (strColor.equalsIgnoreCase(MAPCOLOR_RED))
                iColor = Color.RED;
            else if (strColor.equalsIgnoreCase(MAPCOLOR_WHITE))
                iColor = Color.WHITE;
            else
            {
                // * Try to parse out a HTML Color Value (that is, RRGGBB in hex)
                try
                {
                    // Example: "FF8000" parses to 0xFF8000, and the masks and shifts by 16 and 8
                    // bits give red 255, green 128 and blue 0. If parsing throws, iColor keeps its
                    // TRANSPARENT value.
                    iColor = Integer.parseInt(strColor, 16);

                    int iRedColor = (iColor & 0x00FF0000) >> 4*4;
                    int iGreenColor = (iColor & 0x0000FF00) >> 2*4;
                    int iBlueColor = (iColor & 0x000000FF);
                    
                    iColor = Color.rgb(iRedColor, iGreenColor, iBlueColor);
                }
                catch (NumberFormatException e)
                {
                }
            }

		    return iColor;
		}
	}

	// * Search for places matching the strSearch keywords
	public static ArrayList<PlacesEntry> getAutocomplete(Context context, String strSearch)
	{
	    // Zero coordinates mean no location was given, so the Google search biases toward the
	    // device's current location, if one is known.
	    return getAutocomplete(context, strSearch, 0.0, 0.0, 5000);
	}
	
    public static ArrayList<PlacesEntry> getAutocomplete(Context context, String strSearch, double dLongitude, double dLatitude, int iRadius)
    {
        return getAutocomplete(context, strSearch, dLongitude, dLatitude, iRadius, AUTOCOMPLETETYPE_NONE, null, false, MAPSOURCE_GOOGLE);
    }
    
	public static ArrayList<PlacesEntry> getAutocomplete(Context context, PlacesEntry searchAddress, double dLongitude, double dLatitude, int iRadius, int iType, boolean bAddressVerification)
	{
	    return getAutocomplete(context, searchAddress, dLongitude, dLatitude, iRadius, iType, bAddressVerification, MAPSOURCE);
	}
    
    public static ArrayList<PlacesEntry> getAutocomplete(Context context, String strSearch, double dLongitude, double dLatitude, int iRadius, int iType, String strCountry, boolean bAddressVerification)
    {
        return getAutocomplete(context, strSearch, dLongitude, dLatitude, iRadius, iType, strCountry, bAddressVerification, MAPSOURCE);
    }
    
    /**
     * Wraps the search text and country into a PlacesEntry: DetailFormattedAddress carries the
     * query and DetailCountry the country restriction, which may be a name or a code.
     */
    public static ArrayList<PlacesEntry> getAutocomplete(Context context, String strSearch, double dLongitude, double dLatitude, int iRadius, int iType, String strCountry, boolean bAddressVerification, int iMapSource)
    {
        PlacesEntry searchAddress = new PlacesEntry();
        searchAddress.DetailFormattedAddress = strSearch;
        searchAddress.DetailCountry = strCountry;
        
        return getAutocomplete(context, searchAddress, dLongitude, dLatitude, iRadius, iType, bAddressVerification, iMapSource);
    }
    
    public static ArrayList<PlacesEntry> getAutocomplete(Context context, PlacesEntry searchAddress, double dLongitude, double dLatitude, int iRadius, int iType, boolean bAddressVerification, int iMapSource)
    {
        // Every source value goes to the Google SDK search.
        return getAutocompleteGoogle(context, searchAddress, dLongitude, dLatitude, iRadius, iType, bAddressVerification);
    }
    
    /**
     * Runs an SDK autocomplete search and turns each prediction into a PlacesEntry with one term,
     * a place ID, the session token and mapped types. It returns null when Play services are
     * missing, the quota check fails, no client could be built or the search text is empty. An
     * exception is caught after the list exists, so the caller then gets whatever was collected,
     * possibly an empty list.
     */
    public static ArrayList<PlacesEntry> getAutocompleteGoogle(Context context, PlacesEntry searchAddress, double dLongitude, double dLatitude, int iRadius, int iType, boolean bAddressVerification)
    {
        if (App.isGooglePlayServicesAvailable(context) == false)
            return null;

        // Check for quota
        if (PlacesAutocomplete.checkPlacesAPIQuota(context) == false)
            return null;
        
        ArrayList<PlacesEntry> aReturn = new ArrayList<PlacesEntry>();
        
        try
        {
            initializeForContext(context);
            if (Client == null)
                return null;

            String strAddress = normalizeAddressSearch(searchAddress.DetailFormattedAddress);
            if (strAddress.equalsIgnoreCase(searchAddress.DetailFormattedAddress) == false)
                Log.d(TAG, "Using normalized search address: " + strAddress);
            
            // * Bias the search to the given location, or to the current location
            RectangularBounds searchBounds = null;
            // Both coordinates must be non-zero to use the given point; the bias is a zero-size
            // rectangle whose two corners are that point. Otherwise the device location is used
            // when known, and with neither the search has no location bias.
            if (dLongitude != 0.0 && dLatitude != 0.0)
                searchBounds = RectangularBounds.newInstance(new LatLng(dLatitude, dLongitude), new LatLng(dLatitude, dLongitude));
            else
            {
                GpsHelper.GpsLocation location = GpsHelper.getCurrentLocation(context);
                if (location != null && (location.Latitude != 0.0 && location.Longitude != 0))
                    searchBounds = RectangularBounds.newInstance(new LatLng(location.Latitude, location.Longitude), new LatLng(location.Latitude, location.Longitude));
            }
            
            // The default country comes from App.getCountryCode and is replaced by the entry's
            // country, converted from a name or code by getCountryCode. An empty code becomes null
            // so the request sets no country restriction; an unknown country name also yields
            // null.
            String strCountryCode = App.getCountryCode();
            if (searchAddress != null)
            if (searchAddress.DetailCountry != null)
            if (searchAddress.DetailCountry.length() > 0)
                strCountryCode = getCountryCode(searchAddress.DetailCountry);
            if (strCountryCode != null)
            if (strCountryCode.length() == 0)
                strCountryCode = null;

            // Checked only after the client and country are set up, so an empty query still
            // initializes the client before returning null.
            if (Utility.isNullOrEmpty(strAddress))
                return null;

            Log.d(TAG, "Searching for: " + strAddress);
            m_iAPIUsages++;

            // Use the shared session token if there is one, otherwise a new one.
            // The token is kept with each entry so it can be passed again to fetchPlace().
            AutocompleteSessionToken token = SessionToken;
            if (token == null)
                token = AutocompleteSessionToken.newInstance();

            FindAutocompletePredictionsRequest.Builder rb = FindAutocompletePredictionsRequest.builder().
                    setCountry(strCountryCode).
                    setSessionToken(token).
                    setQuery(strAddress);

            if (searchBounds != null)
                rb.setLocationBias(searchBounds);
            
            FindAutocompletePredictionsRequest request = rb.build();
            
            Task<FindAutocompletePredictionsResponse> response = Client.findAutocompletePredictions(request);
            if (response != null)
            {
                FindAutocompletePredictionsResponse result = Tasks.await(response);
                if (result != null)
                {
                    List<AutocompletePrediction> aPredictions = result.getAutocompletePredictions();
                    if (aPredictions != null)
                    {
                        int iCount = aPredictions.size();
                        for (int iIndex=0; iIndex<iCount; iIndex++)
                        {
                            AutocompletePrediction prediction = aPredictions.get(iIndex);
                            if (prediction != null)
                            {
                                PlacesEntry result_entry = new PlacesEntry();
                                // getFullText(null) returns the plain full text without highlight
                                // spans. The entry starts with this single term, which
                                // fillDetailsFromTerms later splits at its commas.
                                result_entry.add(prediction.getFullText(null).toString());
                                result_entry.ReferenceKey = prediction.getPlaceId();
                                result_entry.SessionTokenForEntry = token;

                                // Only five Place.Type values are kept as type strings, and all
                                // others are ignored; an entry with none of them defaults to
                                // street_address so isStreetAddress holds for it.
                                List<Place.Type> aPlaceTypes = prediction.getPlaceTypes();
                                for (Place.Type type : aPlaceTypes)
                                {
                                    switch (type)
                                    {
                                        case STREET_ADDRESS:
                                            result_entry.Types.add(PlacesEntry.TYPE_STREET_ADDRESS);
                                            break;
                                        case ESTABLISHMENT:
                                            result_entry.Types.add(PlacesEntry.TYPE_ESTABLISHMENT);
                                            break;
                                        case FOOD:
                                            result_entry.Types.add(PlacesEntry.TYPE_FOOD);
                                            break;
                                        case CAFE:
                                            result_entry.Types.add(PlacesEntry.TYPE_CAFE);
                                            break;
                                        case GEOCODE:
                                            result_entry.Types.add(PlacesEntry.TYPE_GEOCODE);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                
                                if (result_entry.Types.size() == 0)
                                    result_entry.Types.add(PlacesEntry.TYPE_STREET_ADDRESS);
                                
                                aReturn.add(result_entry);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "getAutocompleteNew()", ex);
        }
        
        return aReturn;
    }
    
    /**
     * Autocomplete through the JSON web service. It returns null for empty search text, a null
     * context, no internet or OVER_QUERY_LIMIT. Otherwise it returns a list, which is empty for
     * other statuses or a parse error before the first prediction, and partial when parsing fails
     * midway.
     */
    public static ArrayList<PlacesEntry> getAutocompleteOld(Context context, String strSearch, double dLongitude, double dLatitude, int iRadius, int iType)
    {
        if (strSearch == null || strSearch.length() == 0)
            return null;

        if (context == null)
            return null;

        if (App.isInternetAvailable(context) == false)
            return null;
        
        ArrayList<PlacesEntry> aReturn = new ArrayList<PlacesEntry>();
        
        Inet inet = new Inet();
        
        String strRequestLocation = null;
        String strIsSensor = null;        
        
        // Only when both coordinates are exactly zero is the device location used, with
        // sensor=true; any other pair is sent as given with sensor=false.
        if (dLongitude == 0.0 && dLatitude == 0.0)
        {
            GpsHelper.GpsLocation location = GpsHelper.getCurrentLocation(context);
            strIsSensor = "true";
            
            // Locale.US keeps a dot as the decimal separator whatever the device locale, e.g.
            // "37.774900,-122.419400".
            if (location != null)
                strRequestLocation = String.format(Locale.US, "%.6f", location.Latitude) + "," + String.format(Locale.US, "%.6f", location.Longitude);
        }
        else
        {
            strRequestLocation = String.format(Locale.US, "%.6f", dLatitude) + "," + String.format(Locale.US, "%.6f", dLongitude);
            strIsSensor = "false";
        }

        // This will be used below when searching
        String strCountryCode = Locale.getDefault().getCountry();
        if (strCountryCode != null)
        if (strCountryCode.length() == 0)
            strCountryCode = null;

        String strRequest = URL + "?input=" + Uri.encode(strSearch);
        strRequest += "&sensor=" + Uri.encode(strIsSensor);
        strRequest += "&key=" + Uri.encode(getAPIKey());
        
        // A location brings a radius with it; the country restriction is added only when no
        // location is available.
        if (strRequestLocation != null)
        {
            strRequest += "&location=" + Uri.encode(strRequestLocation);
            strRequest += "&radius=" + iRadius;
        }
        else if (strCountryCode != null)
            strRequest += "&components=" + Uri.encode("country:" + strCountryCode);
        
        if (iType == AUTOCOMPLETETYPE_GEOCODE)
            strRequest += "&types=geocode";
        else if (iType == AUTOCOMPLETETYPE_ESTABLISHMENT)
            strRequest += "&types=establishment";
        else if (iType == AUTOCOMPLETETYPE_CITIES)
            strRequest += "&types=(cities)";
        else if (iType == AUTOCOMPLETETYPE_REGIONS)
            strRequest += "&types=(regions)";

        Log.d(TAG, "getAutocomplete() " + hideAPIKey(strRequest));
        byte[] location = inet.getPage(strRequest, null);
        if (location != null)
        {
            String strJSON = new String(location);
            Log.d(TAG, "getAutocomplete() JSON: " + strJSON);
            
            try
            {
                JSONObject json = new JSONObject(strJSON);
                String strStatus = json.getString("status");
                if (strStatus != null && strStatus.equalsIgnoreCase("OK") == false && strStatus.equalsIgnoreCase("ZERO_RESULTS") == false)
                {
                    Log.d(TAG, "getAutocomplete() Status: " + strStatus);
                }
                
                if (strStatus.equalsIgnoreCase("OK"))
                {
                    JSONArray jsonPredictions = json.getJSONArray("predictions");

                    // * Load up the PlacesEntry list from the Google Places API response
                    if (jsonPredictions != null)
                    {
                        int iCount = jsonPredictions.length();
                        for (int iIndex=0; iIndex<iCount; iIndex++)
                        {
                            JSONObject jsonPrediction = jsonPredictions.getJSONObject(iIndex);
                            if (jsonPrediction != null)
                            {
                                PlacesEntry prediction = new PlacesEntry();
                                // The description becomes term 0 and each term value follows,
                                // which is the layout the positional modes of fillDetailsFromTerms
                                // expect.
                                prediction.add(jsonPrediction.getString("description"));  // * Start with the full address returned in descripton;
                                
                                JSONArray jsonTerms = jsonPrediction.getJSONArray("terms");
                                if (jsonTerms != null)
                                {
                                    int iTermCount = jsonTerms.length();
                                    for (int iTermIndex=0; iTermIndex<iTermCount; iTermIndex++)
                                    {
                                        JSONObject jsonTerm = jsonTerms.getJSONObject(iTermIndex);
                                        if (jsonTerm != null)
                                            prediction.add(jsonTerm.getString("value"));
                                    }
                                }
                                
                                // The entry is added before its types are read, so if "types" is
                                // missing the exception ends the loop while keeping this entry,
                                // without types.
                                prediction.ReferenceKey = jsonPrediction.getString("reference");
                                aReturn.add(prediction);
                                
                                JSONArray jsonTypes = jsonPrediction.getJSONArray("types");
                                if (jsonTypes != null)
                                if (jsonTypes.length() > 0)
                                {
                                    int iTypeCount = jsonTypes.length();
                                    for (int iTypeIndex=0; iTypeIndex<iTypeCount; iTypeIndex++)
                                        prediction.Types.add(jsonTypes.getString(iTypeIndex));
                                }
                            }
                        }
                    }
                }
                else if (strStatus.equalsIgnoreCase("OVER_QUERY_LIMIT"))
                {
                    // * Over the query limit, report no results
                    aReturn = null;
                }
            }
            catch (JSONException e)
            {
                Log.e(TAG, "JSONObject() exception", e);
            }
        }

        if (aReturn != null)
            Log.d(TAG, "getAutocomplete(" + strSearch + ") " + aReturn.size() + " results");
        else
            Log.d(TAG, "getAutocomplete(" + strSearch + ") no results");
        
        return aReturn;
    }
    
    /**
     * Fetches place details for a web-service reference and returns the long name of the last
     * postal_code component found, or null when there is none, the download fails or the JSON
     * cannot be parsed. The request is synchronous.
     */
    public static String getZipcode(Context context, String strReference)
    {
        Inet inet = new Inet();
        
        String strIsSensor = "true";
        
        String strRequest = URL_PLACES + "?reference=" + Uri.encode(strReference);
        strRequest += "&sensor=" + Uri.encode(strIsSensor);
        strRequest += "&key=" + Uri.encode(getAPIKey());
        
        String strReturn = null;
        
        byte[] location = inet.getPage(strRequest, null);
        if (location != null)
        {
            String strJSON = new String(location);

            try
            {
                JSONObject json = new JSONObject(strJSON);
                String strStatus = json.getString("status");
                if (strStatus != null && strStatus.equalsIgnoreCase("OK") == false)
                {
                    Log.d(TAG, "getAutocomplete() Status: " + strStatus);
                }
                
                if (strStatus.equalsIgnoreCase("OK"))
                {
                    JSONObject jsonResult = json.getJSONObject("result");
                    if (jsonResult != null)
                    {
                        JSONArray jsonAddressComponents = jsonResult.getJSONArray("address_components");
                        {
                            if (jsonAddressComponents != null)
                            {
                                int iCount = jsonAddressComponents.length();
                                for (int iIndex=0; iIndex<iCount; iIndex++)
                                {
                                    JSONObject jsonAddress = jsonAddressComponents.getJSONObject(iIndex);
                                    if (jsonAddress != null)
                                    {
                                        JSONArray jsonTypes = jsonAddress.getJSONArray("types");
                                        if (jsonTypes != null)
                                        {
                                            int iTypeCount = jsonTypes.length();
                                            for (int iTypeIndex=0; iTypeIndex<iTypeCount; iTypeIndex++)
                                            {
                                                String strType = jsonTypes.getString(iTypeIndex);
                                                if (strType != null && strType.equalsIgnoreCase("postal_code"))
                                                    strReturn = jsonAddress.getString("long_name");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                else if (strStatus.equalsIgnoreCase("OVER_QUERY_LIMIT"))
                {
                }
            }
            catch (JSONException e)
            {
                Log.e(TAG, "JSONObject() exception", e);
            }
        }
        
        return strReturn;
    }
    
    // * Convert the country's ISO code to the country NAME
    public static String countryCodeToName(String strCountryCode)
    {
        Locale[] locs = Locale.getAvailableLocales();
        
        String strReturn = null;
 
        if (strCountryCode == null || strCountryCode.length() == 0)
            return null;
        
        if (locs != null)
        for (int i=0; i < locs.length; i++)
        {
            if (locs[i].getCountry().equalsIgnoreCase(strCountryCode))
                strReturn = locs[i].getDisplayCountry();
        }
        
        if (strReturn == null)
            strReturn = strCountryCode;
        
        return strReturn;
    }
    
    // * Search the companies in the app's contacts for strSearch, at most 5 results
    public static ArrayList<PlacesEntry> getAutocompleteFromDJO(Context context, String strSearch)
    {
        ArrayList<PlacesEntry> aReturn = new ArrayList<PlacesEntry>();
        String[] strFields = { "companyName", "addrStreetAddress1", "addrStreetAddress2", "addrStreetAddress3", "addrCity1",
                               "addrState1", "addrZipCode1", "addrCountry1", "addrLong1", "addrLat1" };
        String[] strArgs = { "%" + strSearch + "%", "%" + strSearch + "%" };
        
        Cursor cursor = App.DB.getContacts(strFields, "companyName LIKE ? OR displayText LIKE ?", strArgs, "companyName");
        if (cursor != null)
        {
            boolean bHasRow = cursor.moveToFirst();
            // Stops at the end of the cursor or after five rows, whichever comes first.
            for (int iCount=0; bHasRow && iCount<5; iCount++, bHasRow = cursor.moveToNext())
            {
                PlacesEntry entry = new PlacesEntry();
                String strFullAddress = "";
                
                // * The company name, street, city, state and postal code make up the full address
                for (int iIndex=0; iIndex<7; iIndex++)
                {
                    String strValue = cursor.getString(iIndex);
                    if (strValue != null && strValue.length() > 0)
                    {
                        if (strFullAddress.length() > 0)
                            strFullAddress += ", ";
                        strFullAddress += strValue;
                    }
                }
                
                String strCompany = cursor.getString(0);
                entry.DetailFormattedAddress = strFullAddress;
                entry.DetailName = strCompany;
                entry.DetailStreet = cursor.getString(1);
                // Street lines two and three are appended only when they are not blank after
                // trimming.
                if (cursor.getString(2) != null && cursor.getString(2).trim().length() > 0)
                    entry.DetailStreet = entry.DetailStreet + ", " + cursor.getString(2);
                if (cursor.getString(3) != null && cursor.getString(3).trim().length() > 0)
                    entry.DetailStreet = entry.DetailStreet + ", " + cursor.getString(3);
                entry.DetailCity = cursor.getString(4);
                entry.DetailState = cursor.getString(5);
                entry.DetailStateLong = entry.DetailState;
                entry.DetailPostalCode = cursor.getString(6);
                entry.DetailCountry = cursor.getString(7);
                entry.DetailLongitude = cursor.getDouble(8);
                entry.DetailLatitude = cursor.getDouble(9);
                
                // Rows with a company name are typed as establishments and the rest as street
                // addresses, which controls isCompany and isStreetAddress for the entry.
                if (Utility.isNullOrEmpty(strCompany) == false)
                    entry.Types.add(PlacesEntry.TYPE_ESTABLISHMENT);
                else
                    entry.Types.add(PlacesEntry.TYPE_STREET_ADDRESS);
                
                aReturn.add(entry);
            }
            
            cursor.close();
        }
        
        return aReturn;
    }
    
    // * Search the device's native contacts for strSearch
    public static ArrayList<PlacesEntry> getAutocompleteFromNative(Context context, String strSearch)
    {
        if (App.hasPermission(context, "android.permission.READ_CONTACTS") == false)
        {
            Log.d(TAG, "getAutocompleteFromNative() returning null, READ_CONTACTS not permitted");
            return null;
        }
        
        ArrayList<PlacesEntry> aReturn = new ArrayList<PlacesEntry>();
        ArrayList<ContentValues> aInfo = ContactsSync.newInstance(context, null).getAutocompleteInfo(strSearch);
        if (aInfo != null && aInfo.size() > 0)
        {
            int iCount = aInfo.size();
            for (int iIndex=0; iIndex<iCount; iIndex++)
            {
                PlacesEntry entry = new PlacesEntry();
                ContentValues values = aInfo.get(iIndex);
                String strCompany = values.getAsString("companyName");
                entry.DetailFormattedAddress = values.getAsString("addrFreeformAddress1");
                entry.DetailName = strCompany;
                entry.DetailStreet = values.getAsString("addrStreetAddress1");
                entry.DetailCity = values.getAsString("addrCity1");
                entry.DetailState = values.getAsString("addrState1");
                entry.DetailStateLong = entry.DetailState;
                entry.DetailPostalCode = values.getAsString("addrZipCode1");
                entry.DetailCountry = values.getAsString("addrCountry1");
                
                if (Utility.isNullOrEmpty(strCompany) == false)
                    entry.Types.add(PlacesEntry.TYPE_ESTABLISHMENT);
                else
                    entry.Types.add(PlacesEntry.TYPE_STREET_ADDRESS);
                
                aReturn.add(entry);
            }
        }
        
        return aReturn;
    }
    
    // * Convert a country name, or a country code, to the ISO country code
    public static String getCountryCode(String strCountry)
    {
        String strReturn = null;
        String strReturnTwoChar = null;   // * Match on the country code itself as a fallback
        
        if (strCountry == null || strCountry.length() == 0)
            return null;
        
        String[] isocountries = Locale.getISOCountries();
        
        if (isocountries != null)
        for (String strIsoCountry:isocountries)
        {
            Locale locale = new Locale("", strIsoCountry);
            String strCode = locale.getCountry();
            String strName = locale.getDisplayCountry();
            
            if (strName != null && strName.equalsIgnoreCase(strCountry))
            {
                strReturn = strIsoCountry;
                break;
            }
            else if (strCountry.equalsIgnoreCase(strCode))
                strReturnTwoChar = strIsoCountry;
        }
        
        if (strReturn == null && strReturnTwoChar != null)
            strReturn = strReturnTwoChar;
        
        return strReturn;
    }
	
	/**
	 * Single-point form: with only one place, getMap draws a marker without a label.
	 */
	public static byte[] getMap(double dLongitude, double dLatitude, int iWidth, int iHeight, int iZoom, int iMapType, Inet.InetCallback callback)
    {
	    ArrayList<PlacesAutocomplete.PlacesEntry> aPlaces = new ArrayList<PlacesAutocomplete.PlacesEntry>();
	    
	    PlacesEntry place = new PlacesEntry();
	    place.DetailLongitude = dLongitude;
	    place.DetailLatitude = dLatitude;
	    aPlaces.add(place);
	    
        return getMap(aPlaces, iWidth, iHeight, iZoom, iMapType, callback);
    }
    
    // * Labels cycle through A-Z and 0-9 when there are more than 36 places
    public static byte[] getMap(ArrayList<PlacesEntry> aPlaces, int iWidth, int iHeight, int iZoom, int iMapType, Inet.InetCallback callback)
    {
        Inet inet = new Inet();
        
        String strMapLabels = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
        String[] strDefaultColors = { PlacesEntry.MAPCOLOR_RED, PlacesEntry.MAPCOLOR_BROWN, PlacesEntry.MAPCOLOR_GREEN, PlacesEntry.MAPCOLOR_PURPLE, PlacesEntry.MAPCOLOR_YELLOW,
                                      PlacesEntry.MAPCOLOR_BLUE, PlacesEntry.MAPCOLOR_GRAY, PlacesEntry.MAPCOLOR_ORANGE, PlacesEntry.MAPCOLOR_BLACK, PlacesEntry.MAPCOLOR_WHITE };
        
        int iColorCount = 0;
        int iLabelCount = 0;
        
        String strRequest = URL_STATICMAPS;
        String strMarkers = "";
        ArrayList<String> aMarkers = new ArrayList<String>();
        
        // iZoom is sent as the scale parameter, which is at least 1.
        if (iZoom < 1)
            iZoom = 1;

        if (getAPIKeyStaticMaps() == null || getAPIKeyStaticMaps().length() == 0)
        {
            // * Without an API key, limit the scale and the size to 640x640
            if (iZoom > 4)
                iZoom = 4;
            
            if (iWidth > 640)
                iWidth = 640;
            
            if (iHeight > 640)
                iHeight = 640;
        }
        else
        {
            // * With an API key, allow sizes up to 2048x2048
            if (iZoom > 2)
                iZoom = 2;
            
            if (iWidth > 2048)
                iWidth = 2048;
            
            if (iHeight > 2048)
                iHeight = 2048;
        }
            
        strRequest += "?size=" + Uri.encode(Integer.toString(iWidth) + "x" + Integer.toString(iHeight));
        strRequest += "&scale=" + iZoom;
        strRequest += "&sensor=true";
        
        if (getAPIKeyStaticMaps() != null && getAPIKeyStaticMaps().length() > 0)
            strRequest += "&key=" + Uri.encode(getAPIKeyStaticMaps());
        
        if (iMapType == MAPTYPE_SATELLITE)
            strRequest += "&maptype=satellite";
        else if (iMapType == MAPTYPE_TERRAIN)
            strRequest += "&maptype=terrain";
        else if (iMapType == MAPTYPE_HYBRID)
            strRequest += "&maptype=hybrid";
        else
            strRequest += "&maptype=roadmap";
        
        // * Add one marker per place listed
        int iPlaceCount = aPlaces.size();
        
        // * If there are > 1 places, we need to include labels
        for (int iPlaceIndex=0; iPlaceIndex<iPlaceCount; iPlaceIndex++)
        {
            // Colors cycle after ten and labels after 36. The color counter moves only when a
            // place takes a default color, so places with their own MapColor do not use up a
            // default color.
            if (iColorCount >= strDefaultColors.length)
                iColorCount = 0;

            if (iLabelCount >= strMapLabels.length())
                iLabelCount = 0;
            
            PlacesEntry place = aPlaces.get(iPlaceIndex);
            
            // * Use the Place's MapColor if set, otherwise use the default one for the style
            if (place.MapColor == null)
                place.MapColor = strDefaultColors[iColorCount++];
            
            // A one-character label set by the caller is kept; a missing or longer label is
            // replaced, but only when there are several places, since a single marker gets no
            // label.
            if (place.MapLabel == null || place.MapLabel.length() == 0 || place.MapLabel.length() > 1)
            {
                // * If there is more than one place, use labels listed in strMapLabels
                if (iPlaceCount > 1)
                    place.MapLabel = "" + strMapLabels.charAt(iLabelCount++);
            }
            
            // Each marker reads like "color:red|label:A|37.774900,-122.419400"; the whole marker
            // is URL-encoded when it is appended.
            strMarkers = "color:" + place.MapColor;
            if (iPlaceCount > 1)
                strMarkers += "|label:" + place.MapLabel.charAt(0);

            strMarkers +=  "|" + String.format(Locale.US, "%.6f", place.DetailLatitude) + "," + String.format(Locale.US, "%.6f", place.DetailLongitude);

            aMarkers.add(strMarkers);
        }
        
        int iMarkerCount = aMarkers.size();
        
        // * Make sure we don't pass the URL length limit
        for (int iIndex=0; iIndex<iMarkerCount; iIndex++)
        {
            String strMarker = "&markers=" + Uri.encode(aMarkers.get(iIndex));
            
            // * Don't add this one if it breaks the URL length limit !
            if ((strRequest.length() + strMarker.length()) >= 2048)
                break;

            strRequest += strMarker;
        }
            
        byte[] imageBytes = null;
        if (callback == null)
        {
            // Synchronous wait for data
            imageBytes = inet.getPage(strRequest, null);
            if (imageBytes != null)
                Log.d(TAG, "getMap() " + hideAPIKey(strRequest) + " (" + imageBytes.length + " bytes)");
            else
                Log.d(TAG, "getMap() " + hideAPIKey(strRequest) + " failed");
        }
        else
        {
            // Setup to have callback called when there's data
            inet.getPage(strRequest, null, callback);
            Log.d(TAG, "getMap() " + hideAPIKey(strRequest) + " Waiting for callback");
        }
        
        return imageBytes;
    }

	/**
	 * Fetches a place photo from the web service by reference. It needs a non-empty reference and
	 * at least one positive dimension, caps each dimension at 1600, and blocks until the download
	 * ends; null means the input was refused or the download failed.
	 */
	public static final byte[] getPhoto(String strPhotoReference, int iWidth, int iHeight)
    {
        byte[] imageBytes = null;
        
        // * Can't proceed without a strPhotoReference and some size
        if (strPhotoReference == null || strPhotoReference.length() == 0)
            return imageBytes;
        if (iWidth <= 0 && iHeight <= 0)
            return imageBytes;
        
        Inet inet = new Inet();

        if (iWidth > 1600)
            iWidth = 1600;
        if (iHeight > 1600)
            iHeight = 1600;
        
        String strRequest = URL_PHOTOS + "?key=" + Uri.encode(PlacesAutocomplete.getAPIKey());
        
        // * photoreference
        strRequest += "&photoreference=" + Uri.encode(strPhotoReference);
        
        // * sensor
        strRequest += "&sensor=" + Uri.encode("false");
        
        // * Set the height and width desired
        strRequest += "&maxheight=" + iHeight;
        strRequest += "&maxwidth=" + iWidth;
        
        // Synchronous wait for data
        imageBytes = inet.getPage(strRequest, null);
        
        return imageBytes;
    }
    
	/**
	 * Holds either a web-service reference (PhotoReference, with its size and attributions) or a
	 * list of SDK photo metadata (PhotoReferences). Width and Height act as the maximum size for
	 * SDK fetches, where 0 sets no limit.
	 */
	public static class PlacesPhoto
	{
	    public String PhotoReference = null;
        public List<PhotoMetadata> PhotoReferences = null;
	    public int Height = 0;
        public int Width = 0;
	    public ArrayList<String> HtmlAttributions = new ArrayList<String>();

	    public byte[] getPhoto()
	    {
	        return getPhoto(0);
	    }

	    /**
	     * Counts only SDK metadata; a photo holding just a web-service reference reports 0.
	     */
	    public int getPhotoCount()
	    {
	        if (PhotoReferences != null)
    	        return PhotoReferences.size();
            
            return 0;
	    }

	    /**
	     * Fetches one SDK photo through the shared Client and returns it encoded as PNG. It
	     * returns null for a missing list, an index outside the list or any failure, and blocks
	     * until the fetch ends. The bitmap is recycled after encoding, so only the returned bytes
	     * remain usable.
	     */
	    public byte[] getPhoto(int iIndex)
	    {
	        byte[] aBytes = null;
            
            if (PhotoReferences != null)
            if (iIndex >= 0 && iIndex < PhotoReferences.size())
            {
                try
                {
                    PhotoMetadata photoMetadata = PhotoReferences.get(iIndex);
                    
                    FetchPhotoRequest.Builder photoBuilder = FetchPhotoRequest.builder(photoMetadata);
                    if (Width > 0)
                        photoBuilder.setMaxWidth(Width);
                    if (Height > 0)
                        photoBuilder.setMaxHeight(Height);
                    FetchPhotoRequest photoRequest = photoBuilder.build();
                    Task<FetchPhotoResponse> response = PlacesAutocomplete.Client.fetchPhoto(photoRequest);
                    
                    FetchPhotoResponse photo = Tasks.await(response);
                    if (photo != null)
                    {
                        Bitmap bitmap = photo.getBitmap();
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality value of 100 has no effect on the
                        // output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                        aBytes = bos.toByteArray();
                        bitmap.recycle();
                    }
                }
                catch (Exception ex)
                {
                    Log.e(TAG, "PlacesPhoto.getPhoto()", ex);
                }
            }
            
            return aBytes;
	    }
	}

	/**
	 * Fetches a Street View image for a point. The point (0,0) counts as no location, and both
	 * dimensions must be positive; null is returned in those cases or when the download fails.
	 */
	public static final byte[] getStreetViewMap(double dLatitude, double dLongitude, int iWidth, int iHeight)
    {
        byte[] imageBytes = null;
        
        if (dLatitude == 0.0 && dLongitude == 0.0)
            return imageBytes;

        // * Must have some width and height to request an image
        if (iWidth <= 0 || iHeight <= 0)
            return imageBytes;
        
        Inet inet = new Inet();

        // * Must maintain aspect ratio so figure out the scale needed to make the image less than 640 in its larger dimension
        if (iWidth > 640 || iHeight > 640)
        {
            double dScale = (double)iWidth/(double)iHeight;
            
            if (iWidth > iHeight)
            {
                iWidth = 640;
                iHeight = (int) (640/dScale);
            }
            else
            {
                iHeight = 640;
                iWidth = (int)(640*dScale);
            }
        }
        
        String strRequest = URL_STREETVIEW + "?location=" + String.format(Locale.US, "%.6f", dLatitude) + "," + String.format(Locale.US, "%.6f", dLongitude);
        
        strRequest += "&sensor=" + Uri.encode("false");
        strRequest += "&size=" + iWidth + "x" + iHeight;
        strRequest += "&key=" + Uri.encode(getAPIKey());
        
        // Synchronous wait for data
        imageBytes = inet.getPage(strRequest, null);
        
        return imageBytes;
    }
	
	// * Initialize the Places client for the given context
    private static void initializeForContext(Context context)
    {
        if (context == null)
        {
            ContextForClient = null;
            Client = null;
        }
        else
        {
            if (context != ContextForClient)
            {
                Places.initialize(context.getApplicationContext(), getAPIKey());
                Client = Places.createClient(context);
            }
        }
    }
    
    /**
     * Key for Places SDK initialization and for the web-service and Street View URLs, produced by
     * AESEncrypt.decryptString on each call.
     */
    private static String getAPIKey()
    {
        return AESEncrypt.decryptString("ruh58!7r8#nzmhr", "nHGorGy4EUbXHyajBH0Vf1s6SDdx6M8az/aKQG/oDqJpMD1QzgpPaN+lt3t4Ug1N");
    }
    
    /**
     * Key for static map requests; getMap also uses whether it is empty to choose its size and
     * scale limits.
     */
    private static String getAPIKeyStaticMaps()
    {
        return AESEncrypt.decryptString("ruh58!7r8#nzmhr", "nHGorGy4EUbXHyajBH0Vf1s6SDdx6M8az/aKQG/oDqJpMD1QzgpPaN+lt3t4Ug1N");
    }
    
    // * Mask the API key in a request URL before it is logged
    private static String hideAPIKey(String strRequest)
    {
        // Keeps the "?key=" or "&key=" prefix and replaces the value up to the next & with ***,
        // e.g. "...?key=abc&x=1" becomes "...?key=***&x=1".
        return strRequest.replaceAll("([?&]key=)[^&]*", "$1***");
    }
    
    private static String normalizeAddressSearch(String strAddress)
    {
        String strReturn = strAddress;
        
        return strReturn;
    }
    
    private static String normalizeAddressSearch(String strAddress, String strFormattedAddress)
    {
        String[] strAddresses = strAddress.split("\n");
        if (strAddresses != null)
        if (strAddresses.length > 0)
        {
            strFormattedAddress = strFormattedAddress.toLowerCase();
            strAddress = "";
            
            for (String strPart : strAddresses)
            {
                int iIndex = strPart.toLowerCase().indexOf(strFormattedAddress);
                if (iIndex >= 0)
                    strPart = strPart.substring(0, strPart.toLowerCase().indexOf(strFormattedAddress));  // * Truncate the string from where the match starts
                
                strPart = strPart.trim();

                // * If the address ends in a comma, remove it
                if (strPart.endsWith(","))
                    strPart = strPart.substring(0, strPart.length()-1);
                
                if (strAddress.length() > 0)
                    strAddress += "\n";
                strAddress += strPart;
            }
        }
        
        strAddress = strAddress.trim();
        
        return strAddress;
    }

    // * Year and month as "yyyyMM"
    private static String getPlacesApiUsageDate()
    {
        String strDate = null;

        Calendar calendar = Calendar.getInstance();
        int iYear = calendar.get(Calendar.YEAR);
        int iMonth = calendar.get(Calendar.MONTH) + 1;

        strDate = Integer.toString(iYear);
        if (iMonth < 10)
            strDate += "0";

        strDate += Integer.toString(iMonth);
        
        return strDate;
    }
    
    public static void requestMorePlacesAPIQuota(Context context)
    {
    }

    public static void updatePlacesAPIUsage(Context context)
    {
        updatePlacesAPIUsage(context, false);
    }

    public static void updatePlacesAPIUsage(Context context, boolean bIncrementQuota)
    {
    }
    
    // * There is no usage throttling, always allowed
    public static boolean checkPlacesAPIQuota(Context context)
    {
        return true;
    }
    
    public static boolean checkPlacesAPIQuota(Context context, boolean bThisIsAnAutoCompleteSearch)
    {
        return checkPlacesAPIQuota(context);
    }

    // * Start a session token shared by the following autocomplete searches
    public static void createSessionToken()
    {
        Log.d(TAG, "createSessionToken()");
        SessionToken = AutocompleteSessionToken.newInstance();
    }
    
    /**
     * After clearing, every search makes its own new token; entries already returned keep the
     * token they were given in SessionTokenForEntry.
     */
    public static void clearSessionToken()
    {
        if (SessionToken != null)
        {
            Log.d(TAG, "clearSessionToken()");
            SessionToken = null;
        }
    }
    
    /**
     * Resets the counter that getDetailsGoogle and getAutocompleteGoogle raise once per SDK
     * request.
     */
    public static void clearAPIUsages()
    {
        m_iAPIUsages = 0;
    }
    
    public static int getAPIUsages()
    {
        return m_iAPIUsages;
    }
}
