package com.zaldanix.clusbsync;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * One row of the time zone picker. Several zone IDs can share a row when they have the same
 * display name and DST flag. Rows sort by raw offset, then by name, then with DST first.
 */
public class TimeZoneEntry implements Comparable<TimeZoneEntry>
{
	public static final String TAG = "TimeZoneEntry";
	
	public String 	         m_sDisplayName      = null;
	public String            m_sTimeZoneID       = null;
	/**
	 * Raw offset in milliseconds, taken from TimeZone.getRawOffset, so it never includes the
	 * daylight saving shift; -8:00 is -28800000.
	 */
	public long              m_lOffset           = 0; // This value is the GMT offset value.
	/**
	 * Never empty, because the constructor adds m_sTimeZoneID first. Duplicates are not checked,
	 * so an ID can appear more than once.
	 */
	public ArrayList<String> m_arrayTimeZoneIDs  = new ArrayList<String>();
	public boolean           m_bHasDST;
	public String 	         m_sStartDate;
	public String 	         m_sEndDate;
	
	/**
	 * Cache filled by getAll. Once set, getAll returns it unchanged, whatever bFilter the caller
	 * passes.
	 */
	public static TimeZoneEntry[] TZ_ALL = null;
	
	public interface TimeZoneGetAllListener
	{
		public void onComplete(TimeZoneEntry[] TZ_ALL);
	}
	
	public static void ThreadGetAll(Context cContext)
	{
		ThreadGetAll(cContext, null);
	}
	
	/**
	 * Loads the filtered list on a new thread. The listener also runs on that thread, not the UI
	 * thread, so it must post any view updates itself.
	 */
	public static void ThreadGetAll(final Context cContext, final TimeZoneGetAllListener listener)
	{
		Thread thread = new Thread()
		{
    		@Override
    		public void run() 
    		{
				TimeZoneEntry[] entries = TimeZoneEntry.getAll(cContext);
				if (listener != null)
					listener.onComplete(entries);
    		}
		};
		thread.start();
	}
	
    /**
     * Get an array of all of the valid time zones
     * @param cContext Activity context
     * @return An array of all of the available time zones 
     */
	public static TimeZoneEntry[] getAll(Context cContext)
	{
		return getAll(cContext, true);
	}
	
    /**
     * Get an array of all of the valid time zones
     * @param cContext Activity context
     * @param bFilter If true then only a high level list of timezones will be returned.
     * @return An array of all of the available time zones 
     */
	synchronized public static TimeZoneEntry[] getAll(Context cContext, boolean bFilter)
	{
		// If the data is already loaded just return it.
		if (TZ_ALL != null)
			return TZ_ALL;
		// Synchronized, so concurrent first calls build the list only once and later callers get
		// the cached array. bFilter only matters for the call that builds the cache.
		Log.d(TAG, "getAll() START");
		
		ArrayList<TimeZoneEntry> arrayEntries     = new ArrayList<TimeZoneEntry>();
		HashMap<String, TimeZoneEntry>  arrayHash = new HashMap<String, TimeZoneEntry>();
		TimeZone                 timeZone         = null;
		TimeZone                 timeZoneDefault  = null;
		TimeZoneEntry            timeZoneEntry    = null;
		boolean                  bDefaultFound    = false;
		int                      iTimeZone        = 0;
		String[]                 sIDs             = TimeZone.getAvailableIDs();			
		String                   sTimeZone        = TimeZone.getTimeZone("GMT").getDisplayName();
        	
		sTimeZone = TimeZone.getTimeZone("GMT").getDisplayName();
		// The filter prefix is the GMT zone's display name, cut before its first '+' or '-' when
		// that sign is not the first character; "GMT+00:00" gives "GMT". When filtering, zones
		// whose names start with this prefix are left out.
		iTimeZone = sTimeZone.indexOf("+");
		if (iTimeZone > 0) sTimeZone = sTimeZone.substring(0,iTimeZone); // Only filter on the time zone so the daylight savings time will be included in the list.
		else
		{
			iTimeZone = sTimeZone.indexOf("-");
			if (iTimeZone > 0) sTimeZone = sTimeZone.substring(0,iTimeZone); // Only filter on the time zone so the daylight savings time will be included in the list.
		}

		// Always add a set of common time zones at the top of the list.
		arrayEntries.add(timeZoneToEntry(cContext, TimeZone.getTimeZone("Pacific/Honolulu")));	   // -10:00 
		arrayEntries.add(timeZoneToEntry(cContext, TimeZone.getTimeZone("Pacific/Midway")));	   // -11:00
		arrayEntries.add(timeZoneToEntry(cContext, TimeZone.getTimeZone("America/Anchorage")));	   // -9:00
		arrayEntries.add(timeZoneToEntry(cContext, TimeZone.getTimeZone("America/Los_Angeles")));  // -8:00 PST
		arrayEntries.add(timeZoneToEntry(cContext, TimeZone.getTimeZone("America/Denver")));	      // -7:00
		arrayEntries.add(timeZoneToEntry(cContext, TimeZone.getTimeZone("America/Phoenix")));      // -7:00
		arrayEntries.add(timeZoneToEntry(cContext, TimeZone.getTimeZone("America/Chicago")));	   // -6:00 CST
		arrayEntries.add(timeZoneToEntry(cContext, TimeZone.getTimeZone("America/Costa_Rica")));  // -6:00
		arrayEntries.add(timeZoneToEntry(cContext, TimeZone.getTimeZone("America/New_York")));    // -5:00 EST
		arrayEntries.add(timeZoneToEntry(cContext, TimeZone.getTimeZone("America/Lima")));		   // -5:00
			
		// Build the list of time zones and make sure the default is included.
		timeZoneDefault = TimeZone.getDefault();
		// IDs are compared ignoring case. The device default zone is appended if none of the ten
		// matches, so it is always in the list.
		for (TimeZoneEntry entry : arrayEntries) 
		{
			if (entry.m_sTimeZoneID.equalsIgnoreCase(timeZoneDefault.getID()))
				bDefaultFound = true;
		}
		if (!bDefaultFound)
			arrayEntries.add(timeZoneToEntry(cContext, TimeZone.getDefault()));
		
		// Build a hash of the predefined time zone for later reference.
		for (TimeZoneEntry entry : arrayEntries) 
		{
			// The key is the upper-cased display name plus "NoDST" when the zone has no DST. If
			// two predefined entries share a key, the later one wins in the map, but both stay in
			// the list.
			arrayHash.put(getTimeZoneHashKey(entry), entry);
		}
		
		// Iterate through the time zones.
		int iLength = (sIDs != null ? sIDs.length : 0);
		for (iTimeZone = 0; iTimeZone < iLength; iTimeZone++)
		{
			// Get the original time zone
			timeZone   = TimeZone.getTimeZone(sIDs[iTimeZone]);
	        // Every available ID is converted, including the predefined ones, so when filtering
	        // those IDs get added to their own entry a second time.
	        timeZoneEntry = timeZoneToEntry(cContext, timeZone);
	        
			// Filter it if necessary.
			if (sTimeZone != null && sTimeZone.length() > 0 && timeZoneEntry.m_sDisplayName.startsWith(sTimeZone) && bFilter)
				continue;
						
			// If the item is not in the default list then add it.
			String sHashKey = getTimeZoneHashKey(timeZoneEntry);
			// When filtering, a zone with the same name and DST flag as an existing row only adds
			// its ID to that row. Without filtering, every ID gets its own row, so the predefined
			// zones appear twice.
			if (arrayHash.containsKey(sHashKey) && bFilter)
			{
				arrayHash.get(sHashKey).addTimeZoneID(timeZoneEntry.m_sTimeZoneID);
			}
			else
			{
				arrayEntries.add(timeZoneEntry);
				// The new row becomes the merge target for later IDs with the same key.
				arrayHash.put(sHashKey, timeZoneEntry);
			}
		}

		// Sort the timezone list
		Collections.sort(arrayEntries);
		
		// Build the return array, then set to the global array, then return
		TimeZoneEntry[] arrayReturn = null;
		// The ten predefined entries guarantee a non-empty list here, so the cache is never left
		// null after a build.
		if (arrayEntries.size() > 0)
			arrayReturn = arrayEntries.toArray(new TimeZoneEntry[arrayEntries.size()]);
		TZ_ALL = arrayReturn;
		
		Log.d(TAG, "getAll() END (" + (arrayReturn != null ? arrayReturn.length : 0) + " entries)");
		return TZ_ALL;
	}

	/**
	 * Convert a time zone object to an entry which contains extra information 
	 * such as the description and if the time zone has daylight savings time.
	 * @param cContext Activity context
	 * @param timeZone TimeZone to convert.
	 * @return An entry with detailed time zone information
	 */
	private static TimeZoneEntry timeZoneToEntry(Context cContext, TimeZone timeZone)
	{
		ClxSimpleDateFormat clDateTimeFormat = null;
		String           sName               = null;
		String           sTimeZoneID         = null;
		String           sStartDate          = null;
		String           sEndDate            = null;
		Calendar         calendarStart       = null;
		Calendar         calendarEnd         = null;
		boolean          bHasDST             = false;
		
		clDateTimeFormat = ClxSimpleDateFormat.getMediumDateFormat(cContext);
		
		// Prepare the name of the time zone
		if (timeZone.getOffset(System.currentTimeMillis()) != timeZone.getRawOffset()) 
			sName = timeZone.getDisplayName(true, TimeZone.LONG); 
		else                 
			sName = timeZone.getDisplayName();
		
		sTimeZoneID = timeZone.getID();
		bHasDST     = timeZone.useDaylightTime();
		// " Standard " is removed together with its spaces, so "Pacific Standard Time" becomes
		// "Pacific Time". A name that starts or ends with the word keeps it.
		sName       = (sName != null ? sName.replace(" Standard ", " ") : sName);
		// A zone that reports DST but has no transition found within the year is treated as having
		// none.
		bHasDST     = (bHasDST && getDSTStart(timeZone) == null ? false : bHasDST); // Time zones with daylight savings but no DST start date found.

		// Get the start and end
		calendarStart = getDSTStart(timeZone);
		sStartDate    = (calendarStart != null ? clDateTimeFormat.format(calendarStart) : null);
		calendarEnd   = getDSTEnd(timeZone);
		sEndDate      = (calendarEnd   != null ? clDateTimeFormat.format(calendarEnd)   : null);
		
		// The raw offset is stored, so the entry's offset ignores DST even when the name is the
		// daylight one.
		return new TimeZoneEntry(sName, sTimeZoneID, timeZone.getRawOffset(), bHasDST, sStartDate, sEndDate);
	}
	
	/**
	 * Get the hash key to be used when comparing time zone items.
	 * @param entry Timezone item to get the hash key for.
	 * @return The hash key of this timezone that allows it to be compared with other time zone items.
	 */
	private static String getTimeZoneHashKey(TimeZoneEntry entry)
	{
		// Example: "Mountain Time" without DST gives "MOUNTAIN TIMENODST". A DST zone and a
		// non-DST zone with the same name therefore never merge.
		String sHashKey = entry.m_sDisplayName;
		
		if (!entry.m_bHasDST)
			sHashKey += "NoDST";

		return sHashKey.toUpperCase();
	}
	
	/**
     * @param another the object to compare to this instance.
     * @return a negative integer if the receiver is less than the specified
     *         object, 0 if they are equal and a positive integer if the receiver
     *         is greater. 
	 */
	@Override
	public int compareTo(TimeZoneEntry another) 
	{
		// Check the time offset first
		if (m_lOffset < another.m_lOffset) return -1;
		else if (m_lOffset > another.m_lOffset) return 1;
		else
		{
			// Now check the actual name
			int iCompare = m_sDisplayName.compareToIgnoreCase(another.m_sDisplayName);
			// Equal names are ordered DST first. The method returns 0 only when offset, name
			// (ignoring case) and DST flag all match.
			if (iCompare != 0)
				return iCompare;
			else if (m_bHasDST && !another.m_bHasDST)
				return -1;
			else if (!m_bHasDST && another.m_bHasDST)
				return 1;
			else
				return iCompare;
		}		
	}
	
	public TimeZoneEntry(String sDisplayName, String sTimeZoneID, long lOffset, boolean bHasDST, String sStartDate, String sEndDate)
	{
		m_sDisplayName = sDisplayName;
		m_sTimeZoneID  = sTimeZoneID;
		m_lOffset      = lOffset;
		m_bHasDST      = bHasDST;
		m_sStartDate   = sStartDate;
		m_sEndDate     = sEndDate;
		
		addTimeZoneID(sTimeZoneID); // Make sure we add the time zone id, as well.
	}
	
	/**
	 * Add a time zone id to this entry.
	 * @param sTimeZoneID Id of the time zone to add.
	 */
	public void addTimeZoneID(String sTimeZoneID)
	{
		// No duplicate check; getAll calls this for every merged ID.
		m_arrayTimeZoneIDs.add(sTimeZoneID);
	}
	
	/**
	 * Find out if this timezone entry contains the specified time zone id.
	 * @param sTimeZoneID Id of the time zone entry.
	 * @return True if the time zone id was found in this timezoneentry, false otherwise.
	 */
	public boolean hasID(String sTimeZoneID)
	{
		for (String sID : m_arrayTimeZoneIDs)
		{
			// Case-insensitive match; a null argument returns false.
			if (sID.equalsIgnoreCase(sTimeZoneID))
				return true;
		}
		return false;
	}
		
	/**
	 * Get the start date calendar of daylight savings time
	 * @param tz TimeZone to locate the start date.
	 * @return The start calendar date.
	 */
	public static Calendar getDSTStart(TimeZone tz)
	{
		return getDSTStart(tz, 0);
	}
	
	/**
	 * Get the start date calendar of daylight savings time
	 * @param tz TimeZone to locate the start date.
	 * @param iYear Year to search (example 2014) if equal to zero then the default will be used.
	 * @return The start calendar date, or null if none was found.
	 */
    public static Calendar getDSTStart(TimeZone tz, int iYear)
    {  
        // The calendar starts at the current time in tz. The year is kept unless iYear is
        // positive, and minutes and seconds are not reset.
        Calendar cl               = Calendar.getInstance(tz);
        boolean  bCurrentlyInDST  = true;
        boolean  bStartedInDST    = false;
        
        if (tz.useDaylightTime() == false)
        {
        	return null;
        }
       
        if (iYear > 0) 
        	cl.set(Calendar.YEAR, iYear);
        cl.set(Calendar.MONTH, Calendar.JANUARY);  // Set it to the beginning of the year.
        cl.set(Calendar.DAY_OF_MONTH, 1);
        cl.set(Calendar.HOUR_OF_DAY, 12); // Set at noon to prevent 3am being included in the switch. 
        // Walks day by day for 365 days from Jan 1 at noon and returns the first day whose noon
        // is in DST after a day that was not. If Jan 1 is already in DST, the first day out of
        // DST is passed over. The result is noon on the transition day, so a switch at 2:00
        // returns that same day.
        bCurrentlyInDST = (tz.inDaylightTime(cl.getTime()));
        bStartedInDST   = bCurrentlyInDST; 
        for (int i = 0; i < 365; i++)
        {
        	cl.add(Calendar.DAY_OF_MONTH, 1);
        	if (bCurrentlyInDST != (tz.inDaylightTime(cl.getTime())))
        	{
        		bCurrentlyInDST = !bCurrentlyInDST;
        		
        		// We found a DST switch.
        		if (bCurrentlyInDST && !bStartedInDST)
        			return cl;
        		else if (bCurrentlyInDST && bStartedInDST)
        			return cl;
        	}
        }
       
        return null;
    }
    
	/**
	 * Get the end date calendar of daylight savings time
	 * @param tz TimeZone to locate the end date.
	 * @return The end calendar date.
	 */
	public static Calendar getDSTEnd(TimeZone tz)
	{
		return getDSTEnd(tz, 0);
	}
    
	/**
	 * Get the end date calendar of daylight savings time
	 * @param tz TimeZone to locate the end date.
	 * @param iYear Year to search (example 2014) if equal to zero then the default will be used.
	 * @return The end calendar date, or null if none was found.
	 */
    public static Calendar getDSTEnd(TimeZone tz, int iYear)
    {  
        Calendar cl              = Calendar.getInstance(tz);
        boolean  bCurrentlyInDST = true;
        boolean  bStartedInDST   = false;
        
        if (tz.useDaylightTime() == false)
        	return null;
               
        if (iYear > 0) 
        	cl.set(Calendar.YEAR, iYear);
        cl.set(Calendar.MONTH, Calendar.DECEMBER); // Set it to the end of the year.
        cl.set(Calendar.DAY_OF_MONTH, 31);
        cl.set(Calendar.HOUR_OF_DAY, 12); // Set at noon to prevent 3am being included in the switch. 
        // Walks backward from Dec 31 at noon. The first DST day found after a day out of DST is
        // moved one day forward, giving noon on the first day out of DST. If Dec 31 is in DST, the
        // DST period it belongs to is passed over first.
        bCurrentlyInDST = (tz.inDaylightTime(cl.getTime()));
        bStartedInDST   = bCurrentlyInDST; 
        for (int i = 0; i < 365; i++)
        {
        	cl.add(Calendar.DAY_OF_MONTH, -1);
        	if (bCurrentlyInDST != (tz.inDaylightTime(cl.getTime())))
        	{
        		bCurrentlyInDST = !bCurrentlyInDST;
        		
        		// We found a DST switch.
        		if (bCurrentlyInDST)
        		{
        			// We actually went into daylight savings time, add the day back and
        			// assume daylight savings ends the next day.
        			cl.add(Calendar.DAY_OF_MONTH, 1);
        			return cl;
        		}
        	}
        }
        
        return null;
    }
    
	@Override
	public String toString() 
	{
		return m_sDisplayName;
	}
	
	/**
	 * Log the list of timezone objects that are available on this device.
	 * @param cContext Context to be used when getting the timezones.
	 */
	synchronized public static void logTimeZones(Context cContext)
	{
		TimeZoneEntry[] arrayTimeZones = null;
		TimeZone        timeZone       = null;
		int             iCounter       = 0;
		String          sLog           = null;
		
		TimeZoneEntry[] arrayTZ_ALL = TZ_ALL;
		// getAll returns the cache whenever it is set, so the cache is cleared here to force an
		// unfiltered build. The unfiltered array is discarded and the previous cache is restored.
		TZ_ALL = null; // Set to null so we'll enumerate all of the possible time zones.
		
		Log.d(TAG, "logTimeZones()");
		arrayTimeZones = getAll(cContext, false);
		if (arrayTimeZones != null)
		{
			for (iCounter = 0; iCounter < arrayTimeZones.length; iCounter++)
			{
				timeZone  = TimeZone.getTimeZone(arrayTimeZones[iCounter].m_sTimeZoneID);
				sLog      = "TimeZone(" + iCounter + " of " + arrayTimeZones.length + ") ";
				sLog     += tzToString(timeZone, cContext); 
				Log.d(TAG, sLog);
			}
		}
		
		TZ_ALL = arrayTZ_ALL; // Set the original data back in place.
	}

	/**
	 * Build a string which describes a time zone 
	 * @param timeZone TimeZone object to be converted to a string.
	 * @param cContext Context of the activity
	 * @return A string describing the time zone.
	 */
	public static String tzToString(TimeZone timeZone, Context cContext)
	{
		Calendar         calendar   = null;
		ClxSimpleDateFormat clDateTimeFormat = null;
		String           sReturn    = null;
		
		clDateTimeFormat = ClxSimpleDateFormat.getDateFormatCL(cContext);
		
		sReturn = timeZone.getID() + " [" + timeZone.getDisplayName() + "]"; 
		
		calendar = getDSTStart(timeZone);
		if (calendar != null)
			sReturn += " [DST Start: " + clDateTimeFormat.format(calendar.getTimeInMillis()) + "]";
		
		calendar = getDSTEnd(timeZone);
		if (calendar != null)
			sReturn += " [DST End: " + clDateTimeFormat.format(calendar.getTimeInMillis()) + "]";
		
		// Both values are shown in minutes, e.g. a raw offset of -28800000 ms prints as -480 and a
		// 3600000 ms saving prints as 60.
		sReturn += " [RawOffset: " + (timeZone.getRawOffset() / (1000*60)) + "]";
		sReturn += " [Savings: " + (timeZone.getDSTSavings() / (1000*60)) + "]";
		
		return sReturn;
	}
	
	/**
	 * Set the currently selected time zone value for a given timezone spinner list.
	 * @param spinnerTimeZone Spinner that contains the list of allowable time zones.
	 * @param timeZone Time zone to be set to the spinner.
	 */
	public static void setTimeZone(Spinner spinnerTimeZone, TimeZone timeZone)
	{
		if (spinnerTimeZone == null)
		{
			Log.d(TAG, "setTimeZone() called with null spinner");
			return;
		}
		if (timeZone == null)
		{
			Log.d(TAG, "setTimeZone() called with null timezone");
			return;
		}
		
		setTimeZone(spinnerTimeZone, timeZone.getID());
	}
	
	/**
	 * Set the currently selected time zone value for a given timezone spinner list.
	 * @param spinnerTimeZone Spinner that contains the list of allowable time zones.
	 * @param timeZone Time zone to be set to the spinner.
	 */
	public static void setTimeZone(ButtonSpinner spinnerTimeZone, TimeZone timeZone)
	{
		if (spinnerTimeZone == null)
		{
			Log.d(TAG, "setTimeZone() called with null spinner");
			return;
		}
		if (timeZone == null)
		{
			Log.d(TAG, "setTimeZone() called with null timezone");
			return;
		}
		
		setTimeZone(spinnerTimeZone, timeZone.getID());
	}
	
	/**
	 * Set the currently selected time zone value for a given timezone spinner list.
	 * @param spinnerTimeZone Spinner that contains the list of allowable time zones.
	 * @param sIDTimeZone ID of the time zone to be set to the spinner.
	 */
	public static void setTimeZone(Spinner spinnerTimeZone, String sIDTimeZone)
	{
		if (sIDTimeZone == null || sIDTimeZone.length() <= 0 || spinnerTimeZone == null)
		{
			Log.d(TAG, "setTimeZone() called with null timezone");
			return;
		}
		
		int i            = 0;
		int iCount       = 0;
		int iTimeZoneCur = 0;
		
		// Selects the first row whose ID list contains the ID; with the adapter, that is one of
		// the default rows at the top. Items must be non-null TimeZoneEntry objects. setSelection
		// is skipped when the row is already selected, and nothing changes if no row matches.
		iTimeZoneCur = spinnerTimeZone.getSelectedItemPosition();
		iCount = spinnerTimeZone.getCount();
		for (i = 0; i < iCount; i++)
		{
			TimeZoneEntry entry = (TimeZoneEntry)spinnerTimeZone.getItemAtPosition(i);
			if (entry.hasID(sIDTimeZone))
			{
				Log.d(TAG, "setTimeZone() found");
				if (i != iTimeZoneCur)
					spinnerTimeZone.setSelection(i);
				return;
			}
		}
		Log.d(TAG, "setTimeZone() not found (" + sIDTimeZone + ") (iCount = " + iCount + ")");
	}
	
	/**
	 * Set the currently selected time zone value for a given timezone spinner list.
	 * @param spinnerTimeZone Spinner that contains the list of allowable time zones.
	 * @param sIDTimeZone ID of the time zone to be set to the spinner.
	 */
	public static void setTimeZone(ButtonSpinner spinnerTimeZone, String sIDTimeZone)
	{
		if (sIDTimeZone == null || sIDTimeZone.length() <= 0 || spinnerTimeZone == null)
		{
			Log.d(TAG, "setTimeZone() called with null timezone");
			return;
		}
		
		int i            = 0;
		int iCount       = 0;
		int iTimeZoneCur = 0;
		
		// Same search as the Spinner overload.
		iTimeZoneCur = spinnerTimeZone.getSelectedItemPosition();
		iCount = spinnerTimeZone.getCount();
		for (i = 0; i < iCount; i++)
		{
			TimeZoneEntry entry = (TimeZoneEntry)spinnerTimeZone.getItemAtPosition(i);
			if (entry.hasID(sIDTimeZone))
			{
				Log.d(TAG, "setTimeZone() found");
				if (i != iTimeZoneCur)
					spinnerTimeZone.setSelection(i);
				return;
			}
		}
		Log.d(TAG, "setTimeZone() not found (" + sIDTimeZone + ") (iCount = " + iCount + ")");
	}

	/**
	 * Spinner adapter that shows the default rows first and, once loading is done, the full list
	 * after them. Default zones therefore appear twice.
	 */
	public static class TimeZoneSpinnerAdapter extends BaseAdapter
	{
		protected Context         m_cContext       = null;
		protected TimeZoneEntry[] m_cEntries       = null; 
		protected int             m_iSelectedItemIndex   = -1;
		protected boolean         m_bTimeZonesLoaded     = false;
		
		protected ArrayList<TimeZoneEntry> m_arrayDefaultTimeZones = new ArrayList<TimeZoneEntry>();
		
	    public static int m_iDropDownResourceID = android.R.layout.simple_list_item_2;
	    public static int m_iTextViewResourceID = android.R.layout.simple_spinner_item;
	        
	    public TimeZoneSpinnerAdapter(Context cContext)
	    {
	    	this(cContext, false, null); // By default this will be non-synchronous for best performance
	    }
	    
	    public TimeZoneSpinnerAdapter(Context cContext, boolean bSynchronous)
	    {
	    	this(cContext, bSynchronous, null); 
	    }

	    public TimeZoneSpinnerAdapter(Context cContext, boolean bSynchronous, ArrayList<String> arrayTzIds)
	    {
	    	// Put the default time zone and the given time zones at the top of the list.
	    	if (arrayTzIds != null && arrayTzIds.size() > 0)
	    	{
				// The device default always comes first. Null IDs and the default's ID (ignoring
				// case) are skipped, but other duplicates are not. An unknown ID gives a GMT zone,
				// as TimeZone.getTimeZone does.
				String             sTimeZoneCurrent   = TimeZone.getDefault().getID();
				
	    		m_cContext = cContext;
	    		m_arrayDefaultTimeZones.add(timeZoneToEntry(m_cContext, TimeZone.getDefault()));
	    		for (String tzId : arrayTzIds)
	    		{
	    			if (tzId != null && sTimeZoneCurrent.equalsIgnoreCase(tzId) == false)
	    			{
	    				m_arrayDefaultTimeZones.add(timeZoneToEntry(m_cContext, TimeZone.getTimeZone(tzId)));
	    			}
	    		}
	    	}
	    	else
	    	{
		    	m_cContext = cContext;
		    	m_arrayDefaultTimeZones.add(timeZoneToEntry(m_cContext, TimeZone.getDefault()));
	    	}
	    	
	    	// A cached list is merged right away, since getAll then returns at once. With
	    	// bSynchronous, a first load runs on the calling thread.
	    	if (bSynchronous == true || TimeZoneEntry.TZ_ALL != null)
	    	{
	    		// Immediately load the list if necessary.
		    	m_cEntries     = mergeEntries(m_arrayDefaultTimeZones, TimeZoneEntry.getAll(m_cContext));
		    	m_bTimeZonesLoaded = true;
	    	}
	    	else
	    	{
	    		// Until the background load finishes, only the default rows are shown.
	    		m_cEntries = m_arrayDefaultTimeZones.toArray(new TimeZoneEntry[m_arrayDefaultTimeZones.size()]);
	    		
	    		// The Handler binds to the constructing thread's Looper. The asynchronous path
	    		// must therefore be constructed on a Looper thread, usually the UI thread.
	    		final Handler handler = new Handler();

	    		TimeZoneEntry.TimeZoneGetAllListener listener = new TimeZoneEntry.TimeZoneGetAllListener() 
	    		{
					public void onComplete(final TimeZoneEntry[] entries) 
					{
						// Runs on the loader thread; the merge and the notify are posted back.
						
				    	// Run the update in the UI thread.
						handler.post(new Runnable()
						{
							public void run()
							{
								m_cEntries     = mergeEntries(m_arrayDefaultTimeZones, entries);
								m_bTimeZonesLoaded = true;
								notifyDataSetChanged();
							}
						});
					}
				};
				TimeZoneEntry.ThreadGetAll(m_cContext, listener);
	    	}
	    }
	    
	    /**
	     * Merge two entry arrays into one.
	     * @param arrayDefaults List that contains the default entries that should be first in the list
	     * @param entries List of entries that will be added immediately after the defaults.
	     * @return The merged array of entries.
	     */
	    protected TimeZoneEntry[] mergeEntries(ArrayList<TimeZoneEntry> arrayDefaults, TimeZoneEntry[] entries)
	    {
	    	ArrayList<TimeZoneEntry> arrayEntries = new ArrayList<TimeZoneEntry>();
	    	
	    	// Add the items to the array.
	    	arrayEntries.addAll(arrayDefaults);
	    	// entries must be non-null; getAll always supplies at least the predefined rows.
	    	for (TimeZoneEntry entry : entries)
	    	{
	    		arrayEntries.add(entry);
	    	}
	    	
	    	return arrayEntries.toArray(new TimeZoneEntry[arrayEntries.size()]);
	    }
	    
		@Override
	    public View getDropDownView(int position, View view, ViewGroup parent)
	    {
	        // Reuse the view if it was created from the drop down resource.
	        if (view != null && view.getId() == m_iDropDownResourceID)
	        {
	            // do nothing.
	        }
	        else
	        {                    
	            view = View.inflate(m_cContext, m_iDropDownResourceID, null);
	            
	            TextView textView1 = (TextView)view.findViewById(android.R.id.text1);
	            TextView textView2 = (TextView)view.findViewById(android.R.id.text2);
	            
				if (App.GetSdkVersion() < 14)
				{
		            textView1.setTextAppearance(m_cContext, R.style.LargeSpinnerItem);		            
		            textView2.setTextAppearance(m_cContext, android.R.style.TextAppearance_Widget_TextView_SpinnerItem);
				}
				else
				{
					// Make the text size larger and force the top TextView to only use one line.
					textView1.setTextSize((float)18);
					textView2.setTextSize((float)11);
					textView1.setLines(1);
					textView2.setLines(1);
					
					// Add ellipsize so the text doesn't jump to multiple lines if the adapter is cached.
					// NOTE: This is required even though setLines(1) is called.
					textView1.setEllipsize(TextUtils.TruncateAt.END);
					textView2.setEllipsize(TextUtils.TruncateAt.END);
					
					// Make the height of this spinner's dropdown as tall as reasonable.
					float fHeightSize = App.getDisplayMetrics(m_cContext).scaledDensity * 50;
					// The minimum height is 50 scaled pixels, e.g. 100 px at a scaled density of
					// 2.0.
					view.setMinimumHeight((int)fHeightSize);					
				}
				BaseActivity.updateAllFonts((ViewGroup)view);
	        }
	        	        					
			// Bind the data to the view object.
			TimeZoneEntry entry       = (TimeZoneEntry)getItem(position);		
			TextView      textView1   = (TextView)view.findViewById(android.R.id.text1);
			TextView      textView2   = (TextView)view.findViewById(android.R.id.text2);
			if (entry != null && textView2 != null && textView1 != null)
			{
				textView1.setText(entry.m_sDisplayName);
				
				// Convert the offset value to +0:00
				String sOffset = String.format("GMT%+d:%02d", (int)(entry.m_lOffset/(60*1000))/60, Math.abs((int)(entry.m_lOffset/(60*1000))%60));
				// The offset text uses the raw offset: 19800000 ms is 330 minutes and shows as
				// GMT+5:30. Entries without DST get the extra note.
				if (entry.m_bHasDST == false) sOffset += " " + m_cContext.getString(R.string.no_daylight_savings_time);
				textView2.setText(sOffset);				
			}
			
	        return view;
	    }

	    public int getCount()
	    {
	        return (m_cEntries != null ? m_cEntries.length : 0);
	    }

	    public Object getItem(int position)
	    {
	        // Positions past the end return null, which the view methods check for.
	        return (m_cEntries != null && position < m_cEntries.length ? m_cEntries[position] : null);
	    }

	    public long getItemId(int position)
	    {
	        return position;
	    }

	    public View getView(int position, View view, ViewGroup parent)
	    {
	        if (view == null || view.getId() != m_iTextViewResourceID)
	        {
	            view = View.inflate(m_cContext, m_iTextViewResourceID, null);

	            // Set the spinner entries the end with an ellipsis
	            TextView textView = (TextView)view.findViewById(android.R.id.text1);
	            textView.setEllipsize(TextUtils.TruncateAt.END);
	        }
	        
	        TimeZoneEntry entry = (TimeZoneEntry)getItem(position);
	        if (entry != null)
	        {
				TextView textView = (TextView)view.findViewById(android.R.id.text1);
				textView.setText(entry.m_sDisplayName);
	        }
	        BaseActivity.updateFont((TextView)view);
			
	        // Remember the last position that was shown as selected.
	        m_iSelectedItemIndex = position;
			
	        return view;		
		}

		public boolean isTimeZoneListLoaded() 
		{
			return m_bTimeZonesLoaded;
		}
	}
}
