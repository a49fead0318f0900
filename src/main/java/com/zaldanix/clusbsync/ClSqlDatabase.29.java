package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class ClSqlDatabase {
	private Context mContext = null;
	
  /**
   * Builds a VTIMEZONE entry for oTZ, or returns null when oTZ is null. The STANDARD block is
   * always written. The DAYLIGHT block is written only when the zone reports both a DST start and
   * a DST end.
   */
  public VCalData.VEntry createTimeZoneVCal(TimeZone oTZ) {
  	VCalData.VEntry oVCal = null;
  	VCalData.VEntry oTZInfo = null;
  	VCalData.VEntry oTempInfo = null;
  	ClxSimpleDateFormat oDateFormat = new ClxSimpleDateFormat("yyyyMMdd'T'HHmmss");
  	Calendar oDSTStart = null;
  	Calendar oDSTEnd = null;
  	
   	if (oTZ != null) {
   		oVCal = new VCalData.VEntry("VTIMEZONE");
   		oVCal.add(new VCalData.VLine("TZID", oTZ.getID()));

    	oDSTStart = TimeZoneEntry.getDSTStart(oTZ);
    	oDSTEnd = TimeZoneEntry.getDSTEnd(oTZ);
    	
    	oTZInfo = new VCalData.VEntry("STANDARD");
    	// STANDARD begins when daylight time ends, so its DTSTART comes from the DST end rule,
    	// anchored at year 1601. When either DST date is missing, a fixed 1601 start is written
    	// instead.
    	if (oDSTStart != null && oDSTEnd != null)
    		oTZInfo.add(new VCalData.VLine("DTSTART", oDateFormat.format(calDSTToDate(oDSTEnd, 1601))));
    	else
    		oTZInfo.add(new VCalData.VLine("DTSTART", "16010101T000000"));

    	if (oDSTEnd != null)
    		oTZInfo.add(new VCalData.VLine("RRULE", calDSTToRRule(oDSTEnd)));

    	// Leaving daylight time moves from raw+DST to raw. For example, a raw offset of -5h with
    	// 1h savings gives FROM -4h and TO -5h. DAYLIGHT below uses the reverse pair.
    	oTZInfo.add(new VCalData.VLine("TZOFFSETFROM", offsetToString(oTZ.getRawOffset() + oTZ.getDSTSavings())));
    	oTZInfo.add(new VCalData.VLine("TZOFFSETTO", offsetToString(oTZ.getRawOffset())));
    	
    	if (oDSTEnd != null && oDSTStart != null) {
      	oTempInfo = new VCalData.VEntry("DAYLIGHT");
      	oTempInfo.add(new VCalData.VLine("DTSTART", oDateFormat.format(calDSTToDate(oDSTStart, 1601))));
      	if (oDSTStart != null)
      		oTempInfo.add(new VCalData.VLine("RRULE", calDSTToRRule(oDSTStart)));
      	
      	oTempInfo.add(new VCalData.VLine("TZOFFSETFROM", offsetToString(oTZ.getRawOffset())));
      	oTempInfo.add(new VCalData.VLine("TZOFFSETTO", offsetToString(oTZ.getRawOffset() + oTZ.getDSTSavings())));
    	}
    	
    	// STANDARD is added before DAYLIGHT, so the output order is fixed.
    	oVCal.add(oTZInfo);

    	if (oTempInfo != null)
    		oVCal.add(oTempInfo);
   	}
    
  	return oVCal;
  }

  /**
   * Reads the cursor by column position, so the query's column order must match these indexes.
   * Columns 3 and 4 hold start and end millis, 5 is the untimed flag, and 14 is a time zone ID.
   * Returns null when the cursor is null.
   */
  public VCalData.VEntry createEventVCal(Cursor oRecordSet, int iMultivaluedCategorySplitter) {
  	VCalData.VEntry oVCal = null;
  	TimeZone oTZ = null;
  	ClxSimpleDateFormat oDateFormatUTC  = new ClxSimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
  	ClxSimpleDateFormat oDateFormat     = new ClxSimpleDateFormat("yyyyMMdd'T'HHmmss");
  	ClxSimpleDateFormat oDateFormatDate = new ClxSimpleDateFormat("yyyyMMdd");
  
  	if (oRecordSet != null) {
    	// Local times with a TZID are used only for a timed event whose stored zone equals the
    	// device default. Every other timed event falls through to UTC.
    	if (oRecordSet.getInt(5) == 0 && oRecordSet.getString(14).equals(TimeZone.getDefault().getID())) {
    		oTZ = TimeZone.getDefault();
    		oDateFormat.setTimeZone(oTZ);
    	}
    	oDateFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
    	oDateFormatDate.setTimeZone(TimeZone.getTimeZone("UTC"));
    	
    	oVCal = new VCalData.VEntry("VEVENT");
    	if (oTZ != null) {
      	// User has opted to just use GMT
      	if (iMultivaluedCategorySplitter == 1) {
      		oVCal.add(new VCalData.VLine("DTSTART", oDateFormatUTC.format(oRecordSet.getLong(3))));
      		oVCal.add(new VCalData.VLine("DTEND", oDateFormatUTC.format(oRecordSet.getLong(4))));
      	}
      	else {
      		oVCal.add(new VCalData.VLine("DTSTART", oDateFormat.format(oRecordSet.getLong(3)), new VCalData.VParam("TZID", oTZ.getID())));
      		oVCal.add(new VCalData.VLine("DTEND", oDateFormat.format(oRecordSet.getLong(4)), new VCalData.VParam("TZID", oTZ.getID())));
      	}
    	}
    	else if (oRecordSet.getInt(5) == 1) {
      	// Untimed event
      	Calendar oCalEnd = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      	// DATE-valued DTEND is exclusive, so one day is added. An event whose last day is the 10th
      	// is written with DTEND on the 11th. parseVEvent subtracts the day again on import.
      	oCalEnd.setTimeInMillis(oRecordSet.getLong(4));
      	// Add 1 day to the untimed end date
      	oCalEnd.add(Calendar.DATE, 1);
      	
      	// Untimed dates are formatted in UTC, so the stored millis are expected to be UTC
      	// midnight.
      	oVCal.add(new VCalData.VLine("DTSTART", oDateFormatDate.format(oRecordSet.getLong(3)), new VCalData.VParam("VALUE", "DATE")));
      	oVCal.add(new VCalData.VLine("DTEND", oDateFormatDate.format(oCalEnd.getTimeInMillis()), new VCalData.VParam("VALUE", "DATE")));
    	}
    	else {
      	// Timed event outside the default time zone: write UTC times
      	oVCal.add(new VCalData.VLine("DTSTART", oDateFormatUTC.format(oRecordSet.getLong(3))));
      	oVCal.add(new VCalData.VLine("DTEND", oDateFormatUTC.format(oRecordSet.getLong(4))));
    	}

    	String sCatlist = oRecordSet.getString(21);
    	if (sCatlist != null && sCatlist.length() > 0) {
      	// Convert the multi-value separator to commas
      	sCatlist = sCatlist.replace(";", ",");
      	if (sCatlist.startsWith(","))
      		sCatlist = sCatlist.substring(1);
      	if (sCatlist.endsWith(",") == true)
      		sCatlist = sCatlist.substring(0, sCatlist.length() - 1);
      			
      	oVCal.add(new VCalData.VLine("CATEGORIES", sCatlist));
    	}
    		
    	String sValue = oRecordSet.getString(17);
    	if (sValue != null && sValue.length() > 0)
    		oVCal.add(new VCalData.VLine("DESCRIPTION", sValue));
    	
    	sValue = oRecordSet.getString(1);
    	if (sValue != null && sValue.length() > 0)
    		oVCal.add(new VCalData.VLine("SUMMARY", sValue));

    	sValue = oRecordSet.getString(18);
    	if (sValue != null && sValue.length() > 0)
    		oVCal.add(new VCalData.VLine("LOCATION", sValue));

    	sValue = oRecordSet.getString(11);
    	// An RRULE is written only when the stored rule starts with "rrule:" in any case. The
    	// prefix is removed, so "RRULE:FREQ=DAILY" is written as "FREQ=DAILY". Anything else is
    	// dropped.
    	if (sValue != null && sValue.trim().length() > 0 && sValue.toLowerCase().startsWith("rrule:")) {
    		sValue = sValue.substring("rrule:".length());
      	oVCal.add(new VCalData.VLine("RRULE", sValue));
    	}

    	oVCal.add(new VCalData.VLine("CLASS", "PUBLIC"));
    	// CREATED and LAST-MODIFIED both carry the export time, not the record's own times.
    	oVCal.add(new VCalData.VLine("CREATED", oDateFormatUTC.format(System.currentTimeMillis())));
    	oVCal.add(new VCalData.VLine("LAST-MODIFIED", oDateFormatUTC.format(System.currentTimeMillis())));
    	oVCal.add(new VCalData.VLine("PRIORITY", "5"));
    	oVCal.add(new VCalData.VLine("SEQUENCE", "0"));
    	oVCal.add(new VCalData.VLine("TRANSP", "OPAQUE"));
  	}

  	return oVCal;
  }

  /**
   * Builds a VTODO entry from cursor columns by position: 13 start, 4 due, 9 categories, 6 note, 1
   * subject, 7 location and 21 rule. Returns null when the cursor is null.
   */
  public VCalData.VEntry createTaskVCal(Cursor oRecordSet) {
  	VCalData.VEntry oVCal = null;
  	ClxSimpleDateFormat oDateFormat = new ClxSimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
  	ClxSimpleDateFormat oDateFormatUTC = new ClxSimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
  	long lTimestamp = 0;
  	String sValue = null;
  
  	if (oRecordSet != null) {
    	oDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    	oDateFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));

    	oVCal = new VCalData.VEntry("VTODO");
    	lTimestamp = oRecordSet.getLong(13);
    	// A timestamp of zero or less means the date is unset, so the property is omitted.
    	if (lTimestamp > 0)
    		oVCal.add(new VCalData.VLine("DTSTART", oDateFormat.format(lTimestamp)));
    	
    	lTimestamp = oRecordSet.getLong(4);
    	if (lTimestamp > 0) {
      	oVCal.add(new VCalData.VLine("DUE", oDateFormat.format(lTimestamp)));
    	}

    	sValue = oRecordSet.getString(9);
    	if (sValue != null && sValue.length() > 0) {
      	// Convert the multi-value separator to commas
      	sValue = sValue.replace(";", ",");
      	if (sValue.startsWith(","))
      		sValue = sValue.substring(1);
      	if (sValue.endsWith(",") == true)
      		sValue = sValue.substring(0, sValue.length() - 1);
      			
      	oVCal.add(new VCalData.VLine("CATEGORIES", sValue));
    	}
    	sValue = oRecordSet.getString(6);
    	if (sValue != null && sValue.length() > 0)
    		oVCal.add(new VCalData.VLine("DESCRIPTION", sValue));
    	sValue = oRecordSet.getString(1);
    	if (sValue != null && sValue.length() > 0)
    		oVCal.add(new VCalData.VLine("SUMMARY", sValue));
    	sValue = oRecordSet.getString(7);
    	if (sValue != null && sValue.length() > 0)
    		oVCal.add(new VCalData.VLine("LOCATION", sValue));
    	sValue = oRecordSet.getString(21);
    	if (sValue != null && sValue.trim().length() > 0 && sValue.toLowerCase().startsWith("rrule:")) {
    		sValue = sValue.substring("rrule:".length());
      	oVCal.add(new VCalData.VLine("RRULE", sValue));
    	}
	
    	oVCal.add(new VCalData.VLine("CLASS", "PUBLIC"));
    	oVCal.add(new VCalData.VLine("CREATED", oDateFormatUTC.format(System.currentTimeMillis())));
    	oVCal.add(new VCalData.VLine("LAST-MODIFIED", oDateFormatUTC.format(System.currentTimeMillis())));
    	oVCal.add(new VCalData.VLine("PRIORITY", "2"));
    	oVCal.add(new VCalData.VLine("SEQUENCE", "0"));
    	oVCal.add(new VCalData.VLine("TRANSP", "OPAQUE"));
  	}

  	return oVCal;
  }
 
  /**
   * Returns null for a null input or when the text fails to parse. If an entry fails or progress
   * is cancelled, the events collected so far are still returned. onComplete is called in every
   * case except null input.
   */
  public ArrayList<ContentValues> parseVCal(String sFile, DejaLink.GenericProgressCallback oProgress) {
	  ArrayList<ContentValues> aListEvents = new ArrayList<ContentValues>();
	  VCalData oData = new VCalData();
	  int i = 0;
	  int iCount = 0;
	
	  if (sFile == null)
	  	return null;
	
	  Log.d("ClSqlDatabase", "parseVCal() START");
	  
	  if (oProgress != null)
	  	oProgress.onProgress(null, 0, 0, 0);
	  if (oData.parse(sFile) == true) {
	  	iCount = oData.Entries.size();
	  	
	  	for (i = 0; i < iCount; i++) {
	  		// A false result means either an error or a cancel from the callback, and it stops all
	  		// further top-level entries.
	  		if (parseVCalEntry(oData.Entries.get(i), aListEvents, oProgress) == false)
	  			break;
	  	}
	  }
	  else
	  	aListEvents = null;
	  
	  if (oProgress != null)
	  	oProgress.onComplete();
	
	  if (aListEvents != null)
	  	Log.d("ClSqlDatabase", "parseVCal() END - Returning " + aListEvents.size() + " records");
	  else
	  	Log.d("ClSqlDatabase", "parseVCal() END - Returning no records");
	  return aListEvents;
  }
  
  protected boolean parseVCalEntry(VCalData.VEntry oEntry, ArrayList<ContentValues> aListEvents, DejaLink.GenericProgressCallback oProgress) {
  	TimeZone oTZ = null;
  	VCalData.VEntry oSubEntry = null;
  	int i = 0;
  	int iCount = 0;
  	ContentValues oContentValues = null;
  	
  	try {
    	// Check for a timezone entry
    	oSubEntry = oEntry.getEntry("VTIMEZONE");
    	if (oSubEntry != null)
    		oTZ = parseVTimeZone(oSubEntry);
    		
    	iCount = oEntry.Entries.size();
    	
    	for (i = 0; i < iCount; i++) {
      	// Progress is a percentage of this entry's children; for example, child 3 of 12 reports
      	// 25. iCount is at least 1 inside the loop. A false return from the callback cancels the
      	// parse.
      	if (oProgress != null && oProgress.onProgress(null, i * 100 / iCount, 0, 0) == false)
      		return false;
      	
      	oSubEntry = oEntry.Entries.get(i);
      	// A nested VCALENDAR is parsed with its own zone lookup. The outer oTZ is not passed down.
      	if (oSubEntry.Name.equalsIgnoreCase("VCALENDAR"))
      		parseVCalEntry(oSubEntry, aListEvents, oProgress);
      	else if (oSubEntry.Name.equalsIgnoreCase("VEVENT")) {
        	oContentValues = parseVEvent(oSubEntry, oTZ);
        	if (oContentValues != null)
        		aListEvents.add(oContentValues);
      	}
      	else if (oSubEntry.Name.equalsIgnoreCase("VTODO")) {
        	oContentValues = parseVTodo(oSubEntry, oTZ);
        	if (oContentValues != null)
        		aListEvents.add(oContentValues);
      	}
      	
    	}
  	}
  	catch (Exception ex) {
  		// Records added before the exception remain in aListEvents.
  		Log.e("ClSqlDatabase", "parseVCalEntry()", ex);
  		return false;
  	}

  	return true;
  }
  
  /**
   * Converts one VEVENT into event column values. Returns null when any unexpected exception
   * occurs. A VTIMEZONE inside the event overrides the oTZ passed in.
   */
  protected ContentValues parseVEvent(VCalData.VEntry oEntry, TimeZone oTZ) {
  	ContentValues oContentValues = new ContentValues();
  	ClxSimpleDateFormat oDateFormatUTC = new ClxSimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
  	ClxSimpleDateFormat oDateFormat = new ClxSimpleDateFormat("yyyyMMdd'T'HHmmss");
  	ClxSimpleDateFormat oDateFormatDate = new ClxSimpleDateFormat("yyyyMMdd");
  	
  	VCalData.VLine oLine = null;
  	VCalData.VEntry oSubEntry = null;
  	RecurringHelper oRRule = null;
  	String sCategories = null;
  	
  	try {
    	// Check for a VTIMEZONE entry
    	oSubEntry = oEntry.getEntry("VTIMEZONE");
    	if (oSubEntry != null)
    		oTZ = parseVTimeZone(oSubEntry);
    	
    	if (oTZ != null)
    		oDateFormat.setTimeZone(oTZ);
    	
    	oDateFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
    	
    	oLine = oEntry.getLine("CATEGORIES");
    	if (oLine != null) {
    		// Skip category values that are URLs
    		if (oLine.Value.toLowerCase().startsWith("http") == false) {
    			sCategories = CL_Tables.Categories.getNormalizedCategoryList(oLine.Value.replace(",", ";"));
    	  	oContentValues.put("clxcategory", CL_Tables.Categories.getFirstCategory(sCategories));
    	  	oContentValues.put("multiCategory", sCategories);
    		}
    	}
    	oLine = oEntry.getLine("DESCRIPTION");
    	if (oLine != null)
    		oContentValues.put("note", oLine.Value);
    	oLine = oEntry.getLine("LOCATION");
    	if (oLine != null)
    		oContentValues.put("location", oLine.Value);
    	oLine = oEntry.getLine("SUMMARY");
    	if (oLine != null)
    		oContentValues.put("subject", oLine.Value);
    	
    	oLine = oEntry.getLine("X-MICROSOFT-CDO_BUSYSTATYS");
    	if (oLine != null) {
      	// Any other busy value leaves busyStatus unset.
      	if (oLine.Value.equalsIgnoreCase("TENTATIVE")) {
      		oContentValues.put("busyStatus", 1);
      	}
      	else if (oLine.Value.equalsIgnoreCase("BUSY")) {
      		oContentValues.put("busyStatus", 2);
      	}
      	else if (oLine.Value.equalsIgnoreCase("FREE")) {
      		oContentValues.put("busyStatus", 0);
      	}
      	else if (oLine.Value.equalsIgnoreCase("OOF")) {
      		oContentValues.put("busyStatus", 3);
      	}
    	}
    	
    	// DTSTART
    	oLine = oEntry.getLine("DTSTART");
    	if (oLine != null) {
    		try {
      		VCalData.VParam oParam = oLine.getParam("VALUE");
      		if (oParam != null && oParam.Value.equalsIgnoreCase("DATE")) {
        		oContentValues.put("startTimestampUTC", Utility.verifyUntimedDateInUTC(oDateFormatDate.parse(oLine.Value).getTime()));
        		oContentValues.put("allDay", 1);
      		}
      		else {
        		// A trailing 'Z' marks UTC. Other date-times are read in the event's zone when one
        		// was given.
        		if (oLine.Value.endsWith("Z") == true)
        			oContentValues.put("startTimestampUTC", oDateFormatUTC.parse(oLine.Value).getTime());
        		else
        			oContentValues.put("startTimestampUTC", oDateFormat.parse(oLine.Value).getTime());
      		}
      		// The local timestamp is stored with the same value as the UTC one.
      		oContentValues.put("startTimestampLocal", oContentValues.getAsLong("startTimestampUTC"));
    		}
    		catch (ParseException pex) {
    			
    		}
    	}
      
    	// DTEND
    	oLine = oEntry.getLine("DTEND");
    	if (oLine != null) {
    		try {
      		VCalData.VParam oParam = oLine.getParam("VALUE");
      		if (oParam != null && oParam.Value.equalsIgnoreCase("DATE"))
      			oContentValues.put("endTimestampUTC", Utility.verifyUntimedDateInUTC(oDateFormatDate.parse(oLine.Value).getTime()));
      		else {
        		if (oLine.Value.endsWith("Z") == true)
        			oContentValues.put("endTimestampUTC", oDateFormatUTC.parse(oLine.Value).getTime());
        		else
        			oContentValues.put("endTimestampUTC", oDateFormat.parse(oLine.Value).getTime());
      		}
      		oContentValues.put("endTimestampLocal", oContentValues.getAsLong("endTimestampUTC"));
    		}
    		catch (ParseException pex) {
      		
    		}
    	}
      
    	// Without a zone, all-day events are tied to UTC and timed events to the device default.
    	if (oTZ == null) {
      	if (oContentValues.containsKey("allDay") == true && oContentValues.getAsInteger("allDay") == 1)
      		oTZ = TimeZone.getTimeZone("UTC");
      	else
      		oTZ = TimeZone.getDefault();
    	}
      
    	oLine = oEntry.getLine("RRULE");
    	if (oLine != null) {
    		// The "RRULE:" prefix is restored because the stored rule carries it. The rule is
    		// anchored at the parsed start time.
    		oRRule = new RecurringHelper("RRULE:" + oLine.Value, oContentValues.getAsLong("startTimestampUTC"));
      		
      	// EXDATE - local time
      	int i = 0;
      	int iCount = 0;
      	String sValue = null;
      		
      	iCount = oEntry.Lines.size();
      	// Every EXDATE line is scanned, but only those with a TZID parameter are used. An
      	// unparsable value is skipped. Each is reduced to a date in the event's zone.
      	for (i = 0; i < iCount; i++) {
      		oLine = oEntry.Lines.get(i);
        		
      		if (oLine.Name.equalsIgnoreCase("EXDATE")) {
        			if (oLine.getParam("TZID") != null) {
        				try {
        					sValue = Utility.getDateOnly(oDateFormat.parse(oLine.Value).getTime(), oTZ.getID());
        					oRRule.addException(sValue);
        				}
        				catch (ParseException pex) {
        				}
        			}
      		}
      	}
      	
    		oContentValues.put("rrule", oRRule.toRRule());
    		if (oRRule.getExceptionCount() > 0)
    			oContentValues.put("exceptionDates", oRRule.getExceptions());
    	}
      
    	oContentValues.put("eventTZ", oTZ.getID());
    	oContentValues.put("rruleTZ", oTZ.getID());
    	oContentValues.put("eventTZInfo", CL_Tables.Events.getTimeZoneInfo(mContext, oTZ));
      
    	// All-day events: move the end date back by one day
    	if (oContentValues.containsKey("allDay") == true && oContentValues.getAsInteger("allDay") == 1) {
    		Calendar oCalEnd = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    	  oCalEnd.setTimeInMillis(oContentValues.getAsLong("endTimestampUTC"));
    		oCalEnd.add(Calendar.DATE, -1);
    		oContentValues.put("endTimestampUTC", oCalEnd.getTimeInMillis());
    		oContentValues.put("endTimestampLocal", oCalEnd.getTimeInMillis());
    	}
    	
    	// Type 2 marks an event record. parseVTodo uses 3.
    	oContentValues.put("recordType", (short) 2);
    	oContentValues.put("modifiedHH", System.currentTimeMillis());
  	}
  	catch (Exception ex) {
  		oContentValues = null;
  		Log.e("ClSqlDatabase", "parseVEvent()", ex);
  	}
  	
  	return oContentValues;
  }

  /**
   * Converts one VTODO into task column values, or returns null on an unexpected exception. Unlike
   * parseVEvent, there is no fallback zone when none is given.
   */
  protected ContentValues parseVTodo(VCalData.VEntry oEntry, TimeZone oTZ) {
  	ContentValues oContentValues = new ContentValues();
  	ClxSimpleDateFormat oDateFormatUTC = new ClxSimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
  	ClxSimpleDateFormat oDateFormat = new ClxSimpleDateFormat("yyyyMMdd'T'HHmmss");
  	ClxSimpleDateFormat oDateFormatDate = new ClxSimpleDateFormat("yyyyMMdd");
  	
  	VCalData.VLine oLine = null;
  	VCalData.VEntry oSubEntry = null;
  	RecurringHelper oRRule = null;
  	
  	try {
    	// Check for a VTIMEZONE entry
    	oSubEntry = oEntry.getEntry("VTIMEZONE");
    	if (oSubEntry != null)
    		oTZ = parseVTimeZone(oSubEntry);
    	
    	if (oTZ != null)
    		oDateFormat.setTimeZone(oTZ);
    	
    	oDateFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
      
    	oLine = oEntry.getLine("CATEGORIES");
    	if (oLine != null) {
    		// Skip category values that are URLs
    		if (oLine.Value.toLowerCase().startsWith("http") == false) {
    			String sCategories = CL_Tables.Categories.getNormalizedCategoryList(oLine.Value.replace(",", ";"));
    	  	oContentValues.put("clxcategory", CL_Tables.Categories.getFirstCategory(sCategories));
    	  	oContentValues.put("multiCategory", sCategories);
    		}
    	}
    	oLine = oEntry.getLine("DESCRIPTION");
    	if (oLine != null)
    		oContentValues.put("note", oLine.Value);
    	
    	oLine = oEntry.getLine("LOCATION");
    	if (oLine != null)
    		oContentValues.put("location", oLine.Value);
    	
    	oLine = oEntry.getLine("SUMMARY");
    	if (oLine != null)
    		oContentValues.put("subject", oLine.Value);
    	
    	// A PRIORITY that is not an integer is ignored.
    	try {
      	oLine = oEntry.getLine("PRIORITY");
      	if (oLine != null)
      		oContentValues.put("priority", Integer.parseInt(oLine.Value));
    	} catch (NumberFormatException nfex) {}
      
    	// DTSTART
    	oLine = oEntry.getLine("DTSTART");
    	if (oLine != null) {
    		try {
      		VCalData.VParam oParam = oLine.getParam("VALUE");
      		if (oParam != null && oParam.Value.equalsIgnoreCase("DATE"))
      			oContentValues.put("startDate2", Utility.verifyUntimedDateInUTC(oDateFormatDate.parse(oLine.Value).getTime()));
      		else {
        		if (oLine.Value.endsWith("Z") == true)
        			oContentValues.put("startDate2", Utility.verifyUntimedDateInUTC(oDateFormatUTC.parse(oLine.Value).getTime()));
        		else
        			oContentValues.put("startDate2", Utility.verifyUntimedDateInUTC(oDateFormat.parse(oLine.Value).getTime()));
      		}
    		}
    		catch (ParseException pex) {}
    	}
      
    	// DUE
    	oLine = oEntry.getLine("DUE");
    	if (oLine != null) {
    		try {
      		VCalData.VParam oParam = oLine.getParam("VALUE");
      		if (oParam != null && oParam.Value.equalsIgnoreCase("DATE"))
      			oContentValues.put("startTimestamp", Utility.verifyUntimedDateInUTC(oDateFormatDate.parse(oLine.Value).getTime()));
      		else {
        		if (oLine.Value.endsWith("Z") == true)
        			oContentValues.put("startTimestamp", Utility.verifyUntimedDateInUTC(oDateFormatUTC.parse(oLine.Value).getTime()));
        		else
        			oContentValues.put("startTimestamp", Utility.verifyUntimedDateInUTC(oDateFormat.parse(oLine.Value).getTime()));
      		}
    		}
    		catch (ParseException pex) {}
    	}

    	oLine = oEntry.getLine("RRULE");
    	if (oLine != null) {
    		oRRule = new RecurringHelper("RRULE:" + oLine.Value, oContentValues.getAsLong("startTimestamp"));
      		
      	// EXDATE - local time
      	String sValue = null;
    	  int i = 0;
    	  int iCount = 0;
      		
      	iCount = oEntry.Lines.size();
      	for (i = 0; i < iCount; i++) {
      		oLine = oEntry.Lines.get(i);
        		
      		if (oLine.Name.equalsIgnoreCase("EXDATE")) {
        			if (oLine.getParam("TZID") != null) {
        				try {
        					sValue = Utility.getDateOnly(oDateFormat.parse(oLine.Value).getTime(), oTZ.getID());
        					oRRule.addException(sValue);
        				}
        				catch (ParseException pex) {
        				}
        			}
      		}
      	}
      	
    		oContentValues.put("rrule", oRRule.toRRule());
    		if (oRRule.getExceptionCount() > 0)
    			oContentValues.put("exceptionDates", oRRule.getExceptions());
    	}
      
    	oContentValues.put("recordType", (short) 3);
    	oContentValues.put("modifiedHH", System.currentTimeMillis());
  	}
  	catch (Exception ex) {
  		oContentValues = null;
  		Log.e("ClSqlDatabase", "parseVTodo()", ex);
  	}
  	
  	return oContentValues;
  }
}
