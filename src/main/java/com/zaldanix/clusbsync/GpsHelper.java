package com.zaldanix.clusbsync;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.List;

/**
 * Location lookups and distance math. Every method catches exceptions, logs them and returns null
 * (or nothing).
 */
public class GpsHelper {

	public static final String TAG = "GpsHelper";
	
	/**
	 * The constructor takes longitude first, then latitude, which is the reverse of LatLng.
	 */
	public static class GpsLocation {
		
		double Longitude = 0.0;
		double Latitude = 0.0;
		
		public GpsLocation() {
			
		}
		
		public GpsLocation(double a_dLongitude, double a_dLatitude) {
			
			Longitude = a_dLongitude;
			Latitude = a_dLatitude;
		}
	}
	
	/**
	 * Get a GpsLocation object from the incoming Location object
	 * @param a_location
	 * @return
	 */
	public static GpsLocation getLocation(Location a_location) {
		
		GpsLocation result = new GpsLocation(a_location.getLongitude(), a_location.getLatitude());

		return result;
	}
	
	/**
	 * Get the GPS (longitude, latitude) of the address
	 * @param a_strAddress
	 * @return
	 */
	public static GpsLocation getLocation(Context a_context, String a_strAddress) {
		
		// Stays null when the geocoder finds no match or throws. Only the first match is used.
		GpsLocation result = null;
		
		try {
			
			Geocoder geoCoder = new Geocoder(a_context);
			
			// Look up the address
			List<Address> addresses = geoCoder.getFromLocationName(a_strAddress, 1);
			if( addresses != null && addresses.size() > 0 ) {

				Address address = addresses.get(0); 
				
				result = new GpsLocation(address.getLongitude(), address.getLatitude());
			}
		} catch( Exception e ) {
			
			Log.e(TAG, "getLocation()", e);
		}

		return result;
	}
	
	/**
	 * This method will find the zipcode based on the incoming address
	 * @param a_strAddress
	 * @return
	 */
	public static String getZipcode(Context a_context, String a_strAddress) {
		
		// Null when there is no match or the match has no postal code.
		String result = null;
		
		try {
			
			Geocoder geoCoder = new Geocoder(a_context);
			
			// Look up the zip code
			List<Address> addresses = geoCoder.getFromLocationName(a_strAddress, 1);
			if( addresses != null && addresses.size() > 0 )
				result = addresses.get(0).getPostalCode();
		} catch( Exception e ) {
			
			Log.e(TAG, "getZipcode()", e);
		}

		return result;
	}
	
	/**
	 * Get the current GPS location
	 * @param a_context
	 * @return
	 */
	public static GpsLocation getCurrentLocation(Context a_context) {
		
		GpsLocation result = null;
		Location location = getLastKnownLocation(a_context);
		
		if( location != null )
			result = new GpsLocation(location.getLongitude(), location.getLatitude());
				
		return result;
	}
	
	/**
	 * Get the last known location
	 * @param a_context
	 * @return
	 */
	public static Location getLastKnownLocation(Context a_context) {
		
		// Uses the first provider in the enabled list. Returns null when there is none or the call
		// throws, e.g. for lack of permission.
		Location result = null;
		
		try {
			// Get the current location
			LocationManager locationManager = (LocationManager)a_context.getSystemService(Context.LOCATION_SERVICE);
			if( locationManager != null ) {
				
				// Get the provider (i.e. GPS) and then get the last last known location
				List<String> listProviders = locationManager.getProviders(true);
				if( listProviders != null && listProviders.size() > 0 )
					result = locationManager.getLastKnownLocation(listProviders.get(0));
			}
		} catch( Exception e ) {
			
			Log.e(TAG, "getLastKnownLocation()", e);
		}
		
		return result;
	}
	
	/**
	 * This will return the distance in kilometers between location a_location1 and a_location2
	 * @param a_location1
	 * @param a_location2
	 * @return
	 */
	public static double getDistance(GpsLocation a_location1, GpsLocation a_location2) {
		
		// Stays -1 when either location is null.
		double dResult = -1;
		
		if( a_location1 != null && a_location2 != null ) {
			
			// Haversine formula 
			double dLatitudeDelta = Math.toRadians(a_location2.Latitude - a_location1.Latitude);
			double dLongitudeDelta = Math.toRadians(a_location2.Longitude - a_location1.Longitude);
			
			double dLatitude1 = Math.toRadians(a_location1.Latitude);
			double dLatitude2 = Math.toRadians(a_location2.Latitude);

			// Haversine formula with a 6372.8 km radius. One degree of latitude apart gives about
			// 6372.8 × 0.017453 ≈ 111.2 km.
			double x = Math.pow(Math.sin(dLatitudeDelta / 2), 2) + Math.pow(Math.sin(dLongitudeDelta / 2), 2) * Math.cos(dLatitude1) * Math.cos(dLatitude2);  
		    double c = Math.asin(Math.sqrt(x));

		    double dEarthRadius = 6372.8; // Earth's radius in km
			
			dResult = c * 2 * dEarthRadius;
		}
		
		return dResult;
	}
	
	/**
	 * Start a refresh of the current location to be handled by the LocationListener
	 * 
	 * @param a_context
	 * @param a_listener
	 */
	public static void refreshLocation(Context a_context, LocationListener a_listener) {
		
		try {
			
			// Get the current location
			LocationManager locationManager = (LocationManager)a_context.getSystemService(Context.LOCATION_SERVICE);
			
			// Get the provider (i.e. GPS) and then refresh the current location
			List<String> listProviders = locationManager.getProviders(true);
			if( locationManager != null && listProviders.size() > 0 ) {

				// Requests updates at most every 300000 ms (5 minutes) and only after at least 1
				// metre of movement.
				locationManager.requestLocationUpdates(listProviders.get(0), 300000, 1, a_listener);
			}
		} catch( Exception e ) {
			
			Log.e(TAG, "refreshLocation()", e);
		}
	}
	
	/**
	 * This will determine if the incoming location is better than the current location
	 * 
	 * @param a_location
	 * @param currentBestLocation
	 * @return
	 */
	public static boolean isBetterLocation(Location a_location, Location currentBestLocation) {
		
		// A new location is always better than no location
	    if (currentBestLocation == null) {
	        return true;
	    }

	    // Check whether the new location fix is newer or older
	    long timeDelta = a_location.getTime() - currentBestLocation.getTime();
	    // 120000 ms is two minutes. Between the two thresholds, accuracy decides.
	    boolean isSignificantlyNewer = timeDelta > 120000L;
	    boolean isSignificantlyOlder = timeDelta < -120000L;

	    // If it's been more than two minutes since the current location, use the new location
	    // because the user has likely moved
	    if (isSignificantlyNewer) {
	        return true;
	    // If the new location is more than two minutes older, it must be worse
	    } else if (isSignificantlyOlder) {
	        return false;
	    }

	    // Check whether the new location fix is more or less accurate
	    int accuracyDelta = (int) (a_location.getAccuracy() - currentBestLocation.getAccuracy());
	    boolean isMoreAccurate = accuracyDelta < 0;

	    if (isMoreAccurate) {
	        return true;
	    }

	    // Accept a not much less accurate fix only from the same provider
	    return timeDelta > 0 && accuracyDelta < 200 && a_location.getProvider().equalsIgnoreCase(currentBestLocation.getProvider());
	}
	
	/**
	 * Stop automatically refreshing the location
	 * @param a_Context
	 * @param a_listener
	 */
	public static void stopRefreshingLocation(Context a_Context, LocationListener a_listener) {
		
		try {
			
			// Get the location manager
			LocationManager locationManager = (LocationManager)a_Context.getSystemService(Context.LOCATION_SERVICE);
			
			// Stop the updates whether or not a provider is still enabled
			List<String> listProviders = locationManager.getProviders(true);
			if( locationManager != null ) {

				locationManager.removeUpdates(a_listener);
			}
		} catch( Exception e ) {
			
			Log.e(TAG, "stopRefreshingLocation()", e);
		}
	}
}
