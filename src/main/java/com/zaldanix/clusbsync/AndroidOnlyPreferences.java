package com.zaldanix.clusbsync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

/**
 * This class has preferences that are only necessary for Android
 *
 */
public class AndroidOnlyPreferences 
{
	private static final String TAG = "AndroidOnlyPreferences";
	
	public static final String ANDROID_CL_PREFS_NAME = "Android_CL_Prefs";

	/**
	 * Read as 0 when absent, so the first increment stores 1.
	 */
	public static final String KEY_SYNC_COUNT_HH          = "syncCountHH";
	

	
	public static final String KEY_MOUNTED_STATE          = "mountedState";
	/**
	 * These values are stored as longs under KEY_MOUNTED_STATE. NOT_SET is also the default when
	 * nothing has been saved.
	 */
	public static final long   MOUNTED_STATE_NOT_SET      = 0;
	public static final long   MOUNTED_STATE_SD_MOUNTED   = 1;
	public static final long   MOUNTED_STATE_SD_UNMOUNTED = 2;
	
	/**
	 * Return the state code for the SD card
	 * @return MOUNTED_STATE_NOT_SET, MOUNTED_STATE_SD_MOUNTED, MOUNTED_STATE_SD_UNMOUNTED
	 */
	public static long getMountedState()
	{
		String sState;
		long lState;

		sState = Environment.getExternalStorageState();
		
		// Availability is checked first, so available storage counts as mounted whatever the state
		// string says. Only unmounted or shared (exported over USB) map to unmounted. Every other
		// state yields NOT_SET.
		if(App.isStorageAvailable())
			lState = MOUNTED_STATE_SD_MOUNTED;
		else if(sState.contentEquals(Environment.MEDIA_UNMOUNTED) || sState.contentEquals(Environment.MEDIA_SHARED))
			lState = MOUNTED_STATE_SD_UNMOUNTED;
		else
			lState = MOUNTED_STATE_NOT_SET;
		
		return lState;
	}
	
	/**
	 * Lookup the last SD card mounted state saved into the preferences
	 * @param cContext
	 * @return The saved state or MOUNTED_STATE_NOT_SET
	 */
	public static long loadMountedState(Context cContext)
	{
		long            lState = MOUNTED_STATE_NOT_SET;
		SharedPreferences cPrefs;

		cPrefs = cContext.getSharedPreferences(ANDROID_CL_PREFS_NAME, Context.MODE_PRIVATE);
		if(cPrefs != null)
			lState = cPrefs.getLong(KEY_MOUNTED_STATE, MOUNTED_STATE_NOT_SET);

		return lState;
	}

	/**
	 * Save the last SD card mounted state to the preferences
	 * @param cContext
	 * @param lState MOUNTED_STATE_SD_UNMOUNTED, MOUNTED_STATE_SD_MOUNTED
	 */
	public static void saveMountedState(Context cContext, long lState)
	{
		SharedPreferences cPrefs;
		SharedPreferences.Editor cEditor;

		cPrefs = cContext.getSharedPreferences(ANDROID_CL_PREFS_NAME, Context.MODE_PRIVATE);
		if(cPrefs != null)
		{
			cEditor = cPrefs.edit();
			cEditor.putLong(AndroidOnlyPreferences.KEY_MOUNTED_STATE, lState);
			// commit() writes to disk synchronously before returning.
			cEditor.commit();
		}
	}

	/**
	 * Increments the Sync Count for Handheld
	 * @param cContext
	 */
	public static void incrementSyncCountHH(Context cContext)
	{
		long            lCount = 0;
		SharedPreferences cPrefs;
		SharedPreferences.Editor cEditor;

		cPrefs = cContext.getSharedPreferences(ANDROID_CL_PREFS_NAME, Context.MODE_PRIVATE);
		if(cPrefs != null)
		{
			lCount = cPrefs.getLong(KEY_SYNC_COUNT_HH, 0) + 1;

			cEditor = cPrefs.edit();
			cEditor.putLong(AndroidOnlyPreferences.KEY_SYNC_COUNT_HH, lCount);
			// commit() writes synchronously, so the new count is on disk before this method
			// returns.
			cEditor.commit();
		}
	}

	/**
	 * Return the Sync Count for Handheld or 0 if unknown
	 * @param cContext
	 */
	public static long loadSyncCountHH(Context cContext)
	{
		long            lCount = 0;
		SharedPreferences cPrefs;

		cPrefs = cContext.getSharedPreferences(ANDROID_CL_PREFS_NAME, Context.MODE_PRIVATE);
		if(cPrefs != null)
			lCount = cPrefs.getLong(KEY_SYNC_COUNT_HH, 0);

		return lCount;
	}
}
