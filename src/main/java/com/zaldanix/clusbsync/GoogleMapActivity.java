package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

/**
 * Shows the locations passed in the intent bundle as map markers and positions the camera once the
 * map has loaded.
 */
public class GoogleMapActivity extends BaseActivity implements OnMapReadyCallback, TitleBarHelper.TitleBar {

	public static final String TAG = "GoogleMapActivity";
	
	/**
	 * Key of the intent extra holding the location bundle. Build that bundle with
	 * addLocationToBundle so the indexed keys match what loadLocations reads.
	 */
	public static String EXTRA_LOCATIONS = "extraLocations";
	
	// Members	
	private MapView m_mapView = null;
	private GoogleMap m_googleMap = null;
	
	// Storage for the locations
	private ArrayList<GoogleMapLocationEntry> m_arrayLocations = new ArrayList<GoogleMapLocationEntry>();
	
	/**
	 * One marker's data. Color is the hue handed to BitmapDescriptorFactory.defaultMarker.
	 */
	public static class GoogleMapLocationEntry {
		
		public double Latitude = 0.0;
		public double Longitude = 0.0;
		public String Name = null;
		public String Description = null;
		public String Company = null;
		public String Phone1 = null;
		public String Phone1Label = null;
		public float Color = 0.0f;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		m_iContextMenuID = R.menu.google_map;
		
		// Locations are loaded before the map is requested, so the array is already filled when
		// onMapReady runs.
		loadLocations();
		// This assigns m_mapView, so it must run before m_mapView.onCreate below.
		initializeView();
		
		// Initialize the map after the content is loaded
		m_mapView.onCreate(savedInstanceState);
	}
	
	@Override
	protected void initializeView() {
		
		// Android requires window features to be requested before setContentView, or it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.google_map_activity);
		TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 56);
		
		m_mapView = (MapView)findViewById(R.id.mapView);
		// onMapReady is called later, and m_googleMap stays null until then. centerCamera and
		// onZoomOut both use it.
		m_mapView.getMapAsync(this);
		
		registerForContextMenu(m_mapView);
	}
	
	@Override
	public void onLowMemory() {
	    super.onLowMemory();
	    // MapView needs the host to forward its lifecycle callbacks. The overrides below each pass
	    // one on.
	    m_mapView.onLowMemory();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		
		m_mapView.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		
		m_mapView.onDestroy();
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();
		
		m_mapView.onPause();
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		
		m_mapView.onResume();
	}

	/**
	 * setMyLocationEnabled needs a location permission at runtime, so it is enabled only when one
	 * is granted. The lint check for it is suppressed here.
	 */
	@SuppressLint("MissingPermission")
	@Override
	public void onMapReady(GoogleMap googleMap) {
		
		m_googleMap = googleMap;
		
		m_googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		m_googleMap.setMyLocationEnabled(hasPermission("android.permission.ACCESS_COARSE_LOCATION") || hasPermission("android.permission.ACCESS_FINE_LOCATION"));
		m_googleMap.setInfoWindowAdapter(new GoogleMapInfoWindowAdapter());
		
		// Loop through the locations and add them
		int iNumEntries = m_arrayLocations.size();
		for( int i = 0; i < iNumEntries; i++ ) {
			
			GoogleMapLocationEntry locationEntry = m_arrayLocations.get(i);
			
			// The snippet holds the entry's list index, not text. getInfoContents parses it back,
			// and the custom contents mean it is never displayed. m_arrayLocations must not be
			// reordered while these markers exist.
			MarkerOptions o = new MarkerOptions();
			o.position(new LatLng(locationEntry.Latitude, locationEntry.Longitude));
			o.title(locationEntry.Name);
			o.icon(BitmapDescriptorFactory.defaultMarker(locationEntry.Color));

			// Store the index so we can get the record on the click event
			o.snippet(Integer.toString(i));
			
			// Add the marker
			googleMap.addMarker(o);
		}
        
        // The camera is moved only after the map has loaded, because newLatLngBounds needs a
        // laid-out map.
        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
			
			@Override
			public void onMapLoaded() {
				
				// Zoom in/out to make sure all of the locations are visible
				centerCamera();
			}
		});
	}

	/**
	 * This method will add a location to the specified bundle
	 * @param a_bundle
	 * @param a_dLatitude
	 * @param a_dLongitude
	 * @param a_strName
	 * @param a_strDescription
	 */
	public static void addLocationToBundle(Bundle a_bundle, double a_dLatitude, double a_dLongitude, String a_strName, String a_strDescription) {

		// Uses color 0.0f, which is a valid hue and is stored.
		addLocationToBundle( a_bundle, a_dLatitude, a_dLongitude, a_strName, a_strDescription, 0.0f);
	}
	
	/**
	 * This method will add a location to the specified bundle
	 * @param a_bundle
	 * @param a_dLatitude
	 * @param a_dLongitude
	 * @param a_strName
	 * @param a_strDescription
	 * @param a_fColor
	 */
	public static void addLocationToBundle(Bundle a_bundle, double a_dLatitude, double a_dLongitude, String a_strName, String a_strDescription, float a_fColor) {

		// Company and phone fields are stored as null.
		addLocationToBundle( a_bundle, a_dLatitude, a_dLongitude, a_strName, a_strDescription, a_fColor, null, null, null );
	}
	
	/**
	 * This method will add a location to the specified bundle
	 * @param a_bundle
	 * @param a_dLatitude
	 * @param a_dLongitude
	 * @param a_strName
	 * @param a_strDescription
	 * @param a_fColor
	 * @param a_strCompany
	 * @param a_strPhone1
	 * @param a_strPhone1Label
	 */
	public static void addLocationToBundle(Bundle a_bundle, double a_dLatitude, double a_dLongitude, String a_strName, String a_strDescription, float a_fColor, String a_strCompany, String a_strPhone1, String a_strPhone1Label) {

		// Probes for the first index with no latitude key so entries stay contiguous from 0. With
		// latitude0 and latitude1 present, this entry uses keys like "latitude2" and "phone1-2".
		int i = 0;
		
		// Get the index to store the data
		while( a_bundle.containsKey("latitude" + i) )
			i++;
		
		a_bundle.putDouble("latitude" + i, a_dLatitude);
		a_bundle.putDouble("longitude" + i, a_dLongitude);
		a_bundle.putString("name" + i, a_strName);
		a_bundle.putString("description" + i, a_strDescription);
		a_bundle.putString("company" + i, a_strCompany);
		a_bundle.putString("phone1-" + i, a_strPhone1);
		a_bundle.putString("phone1Label-" + i, a_strPhone1Label);
		
		// A negative color is not written. loadLocations then reads the default 0.0f for that
		// index.
		if( 0 <= a_fColor )
			a_bundle.putFloat("color" + i, a_fColor);
	}
	
	/*
	 * This method will load the incoming locations into the array
	 */
	private void loadLocations() {
		
		Intent intent = getIntent();
		
		// Cleared first so a repeated load does not duplicate entries.
		m_arrayLocations.clear();
		
		if( intent != null ) {
			
			Bundle bundleLocations = intent.getBundleExtra(EXTRA_LOCATIONS);
			if( bundleLocations != null ) {
				
				int i = 0;
				// Reads indexes in order and stops at the first missing latitude key, so any
				// entries after a gap are ignored.
				while( bundleLocations.containsKey("latitude" + i) ) {
					
					double dLatitude = bundleLocations.getDouble("latitude" + i);
					double dLongitude = bundleLocations.getDouble("longitude" + i);
					String strName = bundleLocations.getString("name" + i);
					String strDescription = bundleLocations.getString("description" + i);
					String strCompany = bundleLocations.getString("company" + i);
					String strPhone1Number = bundleLocations.getString("phone1-" + i);
					String strPhone1Label = bundleLocations.getString("phone1Label-" + i);
					// A missing color key yields 0.0f.
					float fColor = bundleLocations.getFloat("color" + i);
					
					GoogleMapLocationEntry locationEntry = new GoogleMapLocationEntry();
					locationEntry.Latitude = dLatitude;
					locationEntry.Longitude = dLongitude;
					locationEntry.Name = strName;
					locationEntry.Description = strDescription;
					locationEntry.Color = fColor;
					locationEntry.Company = strCompany;
					locationEntry.Phone1 = strPhone1Number;
					locationEntry.Phone1Label = strPhone1Label;
					
					m_arrayLocations.add(locationEntry);
					
					i++;
				}
			}
		}
	}
	
	/*
	 * Center the camera in the view and do our best to zoom so all locations are visible
	 */
	private void centerCamera() {
		
		// With no locations the camera is left at the map's default position.
		if( m_arrayLocations == null )
			return;
		if( m_arrayLocations.size() == 0 )
			return;

		boolean bUseCenter = false;
		double dCenterLatitude = 0.0;
		double dCenterLongitude = 0.0;
		double dLowLatitude = 0.0;
		double dHighLatitude = 0.0;
		double dLowLongitude = 0.0;
		double dHighLongitude= 0.0;
		GoogleMapLocationEntry locationEntry = null;
		
		// Get the locations
		int iNumEntries = m_arrayLocations.size();
		for( int i = 0; i < iNumEntries; i++ ) {
			
			// Get the location entry
			locationEntry = m_arrayLocations.get(i);
			
			// The first entry seeds both bounds so the min/max are not anchored at 0,0.
			if( i == 0 ) {
				
				dLowLatitude = locationEntry.Latitude;
				dHighLatitude = locationEntry.Latitude;
				dLowLongitude = locationEntry.Longitude;
				dHighLongitude= locationEntry.Longitude;
			} else {
				
				if( locationEntry.Latitude < dLowLatitude )
					dLowLatitude = locationEntry.Latitude;
				
				if( locationEntry.Latitude > dHighLatitude )
					dHighLatitude = locationEntry.Latitude;
				
				if( locationEntry.Longitude < dLowLongitude )
					dLowLongitude = locationEntry.Longitude;
				
				if( locationEntry.Longitude > dHighLongitude )
					dHighLongitude = locationEntry.Longitude;
			}
		}
		
		// Measure a distance to choose between centering on one point and fitting the region
		double dRange = GpsHelper.getDistance(new GpsHelper.GpsLocation(dLowLongitude, dLowLatitude), new GpsHelper.GpsLocation(dHighLongitude, dHighLatitude));
		// getDistance returns kilometres, so this compares against 10 km.
		if( dRange > 10 ) {
			
			// See if there is a current location
			Location currentLocation = m_googleMap.getMyLocation();
			// If the map has no location fix, this uses the last known fix from the first enabled
			// provider.
			if( currentLocation == null )
				currentLocation = GpsHelper.getLastKnownLocation(getContext());
			if( currentLocation != null ) {
				
				bUseCenter = true;
				dCenterLatitude = currentLocation.getLatitude();
				dCenterLongitude = currentLocation.getLongitude();
			} else {
				
				bUseCenter = true;
				// Midpoint of the bounds, e.g. latitudes 40 and 42 give 41.
				dCenterLatitude = (dLowLatitude + dHighLatitude) / 2;
				dCenterLongitude = (dLowLongitude + dHighLongitude) / 2;
			}
		}
		
		// The bounds padding is 30 dp converted to pixels, e.g. 60 px at density 2.0. The low
		// latitude/longitude pair forms the southwest corner and the high pair the northeast.
		DisplayMetrics displayMetrics = App.getDisplayMetrics(getContext());
				
		if( bUseCenter ) {
			
			m_googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(dCenterLatitude, dCenterLongitude), 14f));
		} else {
			
			// Build the area of the region to show
			LatLngBounds bounds = new LatLngBounds(new LatLng(dLowLatitude, dLowLongitude), new LatLng(dHighLatitude, dHighLongitude));
			
			// Update the camera with our region and padding
			m_googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, (int)(30f * displayMetrics.density)));
		}
	}
	
	@Override
	protected boolean onMenuItem(int a_iItemID) {

		// The base class gets the item first. Only ids it does not handle are checked here.
		boolean bResult = super.onMenuItem(a_iItemID);
		
		if( !bResult ) {
			
			switch( a_iItemID ) {
				case R.id.item_menu_zoom_out:
					
					onZoomOut();
					bResult = true;
					break;
			}
		}
		
		return bResult;
	}
	
	private void onZoomOut() {
		
		// Sets an absolute zoom level of 2, not a relative step out.
		m_googleMap.moveCamera(CameraUpdateFactory.zoomTo(2.0f));
	}

	@Override
	protected void onOptions() {
		
		super.onOptions();
		
		// Opens the same context menu that was registered on the map view.
		openContextMenu(findViewById(R.id.mapView));
	}
	
	@Override
	public long getAddDate() {

		return 0;
	}
	
	@Override
	public boolean onTitleBar(int a_iItemID) {

		return false;
	}
	
	/**
	 * getInfoWindow returns null, so the map draws its default frame around the view from
	 * getInfoContents.
	 */
	public class GoogleMapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		@Override
		public View getInfoContents(Marker marker) {
			
			// A fresh view is inflated per call. Any field that is null or empty is hidden with
			// GONE rather than shown blank.
			View view = View.inflate(getContext(), R.layout.google_map_infoview, null);
			
			// Get the location entry
			GoogleMapLocationEntry locationEntry = m_arrayLocations.get(Integer.parseInt(marker.getSnippet()));
			
			// Name
			if( locationEntry.Name != null && locationEntry.Name.length() > 0 ) {
				
				((TextView)view.findViewById(R.id.textViewName)).setText(locationEntry.Name);
			}
			else {
				
				view.findViewById(R.id.textViewName).setVisibility(View.GONE);
			}
			
			// Company
			if( locationEntry.Company != null && locationEntry.Company.length() > 0 ) {
				
				((TextView)view.findViewById(R.id.textViewCompany)).setText(locationEntry.Company);
			}
			else {
				
				view.findViewById(R.id.textViewCompany).setVisibility(View.GONE);
			}
			
			// Phone 1
			if( locationEntry.Phone1 != null && locationEntry.Phone1.length() > 0 ) {
				
				((TextView)view.findViewById(R.id.textViewPhone1)).setText(locationEntry.Phone1 + " (" + locationEntry.Phone1Label + ")");
			}
			else {
				
				view.findViewById(R.id.textViewPhone1).setVisibility(View.GONE);
			}
			
			// Description
			if( locationEntry.Description != null && locationEntry.Description.length() > 0 ) {
				
				((TextView)view.findViewById(R.id.textViewDescription)).setText(locationEntry.Description);
			}
			else {
				
				view.findViewById(R.id.textViewDescription).setVisibility(View.GONE);
			}

			return view;
		}

		@Override
		public View getInfoWindow(Marker arg0) {

			return null;
		}
	};
}
