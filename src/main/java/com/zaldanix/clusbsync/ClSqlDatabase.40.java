package com.zaldanix.clusbsync;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ClSqlDatabase {
	public SQLiteDatabaseHelper mySqlDatabaseHelper = null;
	private ArrayList<TableBase> m_arrayTables = new ArrayList<TableBase>();
	
	/**
	 * Check if this is a contact "birthday" or "anniversary" record, if so, then return true.  This is done by checking for a matching master_id or the birthday or anniversary string
	 * @param master_id
	 * @param subject
	 * @param startUTC
	 * @param internal_recordType - should be 10000 (birthday) or 10001 (anniversary)
	 * @return
	 */
	protected boolean isBirthdayAnniversary(long master_id, String subject, long startUTC, int internal_recordType) {
		boolean bReturn = false;
		// Zero ids or times and empty subjects are never treated as existing birthdays or
		// anniversaries.
		if(master_id == 0) 															{ return(false); }
		if(subject == null || subject.length() == 0) 								{ return(false); }
		if(startUTC == 0) 															{ return(false); }
		if(internal_recordType != 10000 && 
		   internal_recordType != 10001) 	{ return(false); }
		
        // First we need to check if we have this as an internal event
		ArrayList<String> arrayWhere = new ArrayList<String>();
		String     strWhere  = null;
		String     strWhere2 = null;
		String     strTemp   = null;
		Cursor cursor = null;
		String[]   m_projectionInternalEvents = {"_id"};
		
		String strEventType = null;
		
        if(internal_recordType == 10000)                { strEventType = getContext().getString(R.string.persons_birthday); }
        else if(internal_recordType == 10001)        { strEventType = getContext().getString(R.string.persons_anniversary); }

        strTemp = Utility.getString(strEventType, subject);

		arrayWhere.add(Integer.toString(internal_recordType));
		arrayWhere.add(Long.toString(master_id));
		arrayWhere.add(strTemp);
		// This matches the same contact by master_id, or any internal event of this type whose
		// subject matches the formatted text.
		strWhere2 = "internal_recordType=?  AND (master_id=? OR subject LIKE ?)";
		
		cursor = getInternalEvents(m_projectionInternalEvents, strWhere2,  arrayWhere.toArray(new String[arrayWhere.size()]), null);
		if(cursor != null) {
			if(cursor.moveToFirst() == true) 
				{ bReturn = true; }
			cursor.close();
		}
		
		arrayWhere.clear();
		
		// If we did not find a internal event then lets check if someone added a Birthday/Anniversary
		if(bReturn == false) {
			// Check for a non deleted all day event with the same subject
			arrayWhere.add(Integer.toString(0));
			arrayWhere.add(Integer.toString(1));
			arrayWhere.add(strTemp);
			// The second check looks at user events and accepts any non-deleted all-day event with
			// a matching subject.
			strWhere  = "clxdeleted=? AND allDay=? AND subject LIKE ?"; 
			cursor = getEvents(m_projectionInternalEvents, strWhere,  arrayWhere.toArray(new String[arrayWhere.size()]), null);
			if(cursor != null) {
				if(cursor.moveToFirst() == true) 
					{ bReturn = true; }
				cursor.close();
			}
		}

		return(bReturn);
	}	
	
   /**
    * Delete all internal event records that have a role of birthday or anniversary for this master_id
    * @param master_id
    * @param internal_recordType - set to 0 to remove all record types for this master_id
    */
   protected void deleteContactBirthdayAnnviersaryInternalEvent(long master_id, int internal_recordType) {
		String   strWhere  = null;
		String[] arrayWhere = null;
		
		// Any other type returns without deleting anything.
		if(internal_recordType != 10000 && 
		   internal_recordType != 10001 && 
		   internal_recordType != 0)
			return;
		
		// Here 0 removes every internal event for the master_id, whatever its internal_recordType.
		if(internal_recordType == 0) {
			arrayWhere = new String[]{Long.toString(master_id)};
			strWhere = "master_id=?";
		} else {
			arrayWhere = new String[]{Integer.toString(internal_recordType), Long.toString(master_id)};
			strWhere = "internal_recordType=? AND master_id=?";
		}
		
		// Alarms are removed before the rows, because the event ids can no longer be read once the
		// rows are deleted.
		if(App.AlarmDB != null) {
			// Call our alarm helper to delete the alarm for each matching entry
			Cursor cursorAlarm = getInternalEvents(CL_Tables.InternalEvents.INTERNALEVENTS_FIELDS_ALL, strWhere, arrayWhere, null);
			if(cursorAlarm != null) {
				long    event_id         = 0;
				boolean bMoveToNext = cursorAlarm.moveToFirst();
				while(bMoveToNext == true) {
					// Column 0 of INTERNALEVENTS_FIELDS_ALL is read as the event id passed to
					// deleteInternalEventAlarm.
					event_id = cursorAlarm.getLong(0);
					App.AlarmDB.deleteInternalEventAlarm(event_id);
					bMoveToNext = cursorAlarm.moveToNext();
				}
				cursorAlarm.close();
			}
		}
		
		delete(CL_Tables.InternalEvents.CONTENT_URI, strWhere, arrayWhere);
   }

   /**
    * Delete all internal event records that have a role of birthday or anniversary
    * @param internal_recordType - set to 0 to remove both birthday and anniversary record types
    */
   protected void deleteAllContactBirthdayAnnviersaryInternalEvents(int internal_recordType) {
	   
	   String   strWhere  = null;
	   String[] arrayWhere = null;
	   
	   if(internal_recordType != 10000 && 
		  internal_recordType != 10001 && 
		  internal_recordType != 0)
		   return;
	   
	   // Here 0 means both 10000 and 10001 only, not every type.
	   if(internal_recordType == 0) {
		   arrayWhere    = new String[]{Integer.toString(10000), Integer.toString(10001)};
		   strWhere      = "internal_recordType=? OR internal_recordType=?";
	   } else {
		   arrayWhere    = new String[]{Integer.toString(internal_recordType)};
		   strWhere      = "internal_recordType=?";
	   }
		
	   delete(CL_Tables.InternalEvents.CONTENT_URI, strWhere, arrayWhere);
   }

   /**
    * Used to fully rebuild contact birthdays and anniversaries as calendar events
    */
   public void rebuildContactBirthdayAnniversaryInternalEvents() {
	   deleteAllContactBirthdayAnnviersaryInternalEvents(0);
	   // Clearing these flags marks both kinds as not built; this method deletes the rows but does
	   // not recreate them.
	   App.setPrefLong("builtBirthdays", 0L);
	   App.setPrefLong("builtAnniversaries", 0L);
   }

   protected void addHolidaysToInternalEvents() {
	   boolean bReturn = false;
	   Log.d("ClSqlDatabase", "addHolidaysToInternalEvents() START");
	   
	   if(getPrefLong("holidaysUS") == 1 && addHolidaysToInternalEvents(Utility.getAssetAsString(this.getContext(), App.HOLIDAYS_FILE_US), "Holidays")) { bReturn = true; }
	   if(getPrefLong("holidaysGermany") == 1 && addHolidaysToInternalEvents(Utility.getAssetAsString(this.getContext(), App.HOLIDAYS_FILE_GERMANY), "Holidays")) { bReturn = true; }
	   if(getPrefLong("holidaysFrance") == 1 && addHolidaysToInternalEvents(Utility.getAssetAsString(this.getContext(), App.HOLIDAYS_FILE_FRANCE), "Holidays")) { bReturn = true; }
	   if(getPrefLong("holidaysCanada") == 1 && addHolidaysToInternalEvents(Utility.getAssetAsString(this.getContext(), App.HOLIDAYS_FILE_CANADA), "Holidays")) { bReturn = true; }
	   if(getPrefLong("holidaysUnitedKingdom") == 1 && addHolidaysToInternalEvents(Utility.getAssetAsString(this.getContext(), App.HOLIDAYS_FILE_UNITED_KINGDOM), "Holidays")) { bReturn = true; }
	   if(getPrefLong("holidaysSwitzerland") == 1 && addHolidaysToInternalEvents(Utility.getAssetAsString(this.getContext(), App.HOLIDAYS_FILE_SWITZERLAND), "Holidays")) { bReturn = true; }
	   if(getPrefLong("holidaysJewish") == 1 && addHolidaysToInternalEvents(Utility.getAssetAsString(this.getContext(), App.HOLIDAYS_FILE_JEWISH), "Holidays")) { bReturn = true; }
	   if(getPrefLong("holidaysMuslim") == 1 && addHolidaysToInternalEvents(Utility.getAssetAsString(this.getContext(), App.HOLIDAYS_FILE_MUSLIM), "Holidays")) { bReturn = true; }
	   if(getPrefLong("holidaysChineseNewYear") == 1 && addHolidaysToInternalEvents(Utility.getAssetAsString(this.getContext(), App.HOLIDAYS_FILE_CHINESE_NEW_YEAR), "Holidays")) { bReturn = true; }
	   if(getPrefLong("holidaysSecular") == 1 && addHolidaysToInternalEvents(Utility.getAssetAsString(this.getContext(), App.HOLIDAYS_FILE_SECULAR), "Holidays")) { bReturn = true; }
	   if(getPrefLong("holidaysNetherlands") == 1 && addHolidaysToInternalEvents(Utility.getAssetAsString(this.getContext(), App.HOLIDAYS_FILE_NETHERLANDS), "Holidays")) { bReturn = true; }
	   if(getPrefLong("holidaysItaly") == 1 && addHolidaysToInternalEvents(Utility.getAssetAsString(this.getContext(), App.HOLIDAYS_FILE_ITALY), "Holidays")) { bReturn = true; }
	   if(getPrefLong("holidaysSlovenia") == 1 && addHolidaysToInternalEvents(Utility.getAssetAsString(this.getContext(), App.HOLIDAYS_FILE_SLOVENIA), "Holidays")) { bReturn = true; }
	   if(getPrefLong("holidaysAustria") == 1 && addHolidaysToInternalEvents(Utility.getAssetAsString(this.getContext(), App.HOLIDAYS_FILE_AUSTRIA), "Holidays")) { bReturn = true; }
	   
	   
	   // builtHolidays is set only if at least one enabled file parsed with the required headers,
	   // even if it added no rows.
	   if(bReturn == true) { setPrefLong("builtHolidays", 1L); }
	   Log.d("ClSqlDatabase", "addHolidaysToInternalEvents() END");
   }

   protected boolean addHolidaysToInternalEvents(String strData, String strCategory) {
	   boolean bReturn = false;
	   String[] arrayHeaders = {"Subject", "StartDate", "RRULE", "Subject Variations"};
	   String strSubject = null;
	   String strEnglishSubject = null;
	   String strFrenchSubject = null;
	   String strRRules = null;
	   String strTemp = null;
	   CSVParser csvParser = new CSVParser();
       ClxSimpleDateFormat _DateFormat = new ClxSimpleDateFormat("yyyy-MM-dd");
       ArrayList<String> arrayRow = null;
       int iHeaderSubject         = -1;
       int iHeaderRecurrence      = -1;
       int iHeaderDate            = -1;
       int iHeaderSubjectVariations = -1;
       int iHeaderEnglishSubject = -1;
       int iHeaderFrenchSubject = -1;
	   ArrayList<String> arraySubjectVariations = null;
       long    startUTC         = 0;
       
       long m_lMillisecondsAddHoliday              = 0;
       long m_lMillisecondsIsHoliday               = 0;
       long m_lMillisecondsEndTransaction          = 0;
       
       int  iAddedHolidaysInTransaction = 0;
       int  iAddedHolidays              = 0;
       int  iAddedInstances             = 0;
       int  iCommitBatchSize = 100;
       boolean bAutoCommit = false;
       
       String strLanguage = null;
       boolean bEnglishLanguage = false;
       boolean bFrenchLanguage  = false;
       
       // Null or empty data returns false without touching the database or the category.
       if(strData == null || strData.length() == 0) {
    	   return(false);
       }
       
       Calendar utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
       
       Log.startTimer();
       
       // A stored languageCode overrides the device locale; only "en" and "fr" change the chosen
       // subject.
       strLanguage = getPrefStr("languageCode");
       if(strLanguage == null) 
    	   { strLanguage = Locale.getDefault().getLanguage(); }

       if(strLanguage != null) {
           if(strLanguage.equalsIgnoreCase("en") == true) { bEnglishLanguage = true; }
           if(strLanguage.equalsIgnoreCase("fr") == true) { bFrenchLanguage  = true; }
       }
       
       // Make sure the category exists
       this.createHolidayCategory(strCategory);
       
       _DateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
       if(csvParser.parseData(strData, arrayHeaders)) {
    	   iHeaderSubject         = csvParser.indexOfHeader("Subject");
    	   iHeaderDate            = csvParser.indexOfHeader("StartDate");
    	   iHeaderRecurrence      = csvParser.indexOfHeader("RRULE");
    	   iHeaderSubjectVariations = csvParser.indexOfHeader("Subject Variations");
    	   iHeaderEnglishSubject    = csvParser.indexOfHeader("English Subject");
           iHeaderFrenchSubject     = csvParser.indexOfHeader("French Subject");
           
    	   // Subject, StartDate and RRULE are required. Variation, English and French columns are
    	   // optional and give -1 when absent.
    	   if(iHeaderSubject >= 0 && 
    		  iHeaderDate >= 0 &&
    		  iHeaderRecurrence >= 0) {
    		   
    		   int iSize = csvParser.size();
    		   m_lMillisecondsAddHoliday   = 0;
    		   m_lMillisecondsIsHoliday    = 0;
    		   m_lMillisecondsEndTransaction = 0;
    		   
    		   for(int i = 0; i < iSize; i++) {
    			   arrayRow = csvParser.getRow(i);
    			   
    			   strSubject         = arrayRow.get(iHeaderSubject);
    			   strTemp            = arrayRow.get(iHeaderDate);
    			   strRRules          = arrayRow.get(iHeaderRecurrence);
	    		   
	    		   if(iHeaderSubjectVariations >= 0)
	    			   { arraySubjectVariations = Utility.splitStringArrayList(arrayRow.get(iHeaderSubjectVariations), ";"); }
    		       // splitStringArrayList may give null; an empty list keeps the add() calls below
    		       // valid.
    		       if(arraySubjectVariations == null)
	    			   arraySubjectVariations = new ArrayList<String>();
	    		   
	    		   if(iHeaderEnglishSubject >= 0) {
	    		       strEnglishSubject = arrayRow.get(iHeaderEnglishSubject);
	    		       if(strEnglishSubject != null && strEnglishSubject.length() > 0)
	    		           { arraySubjectVariations.add(strEnglishSubject); }
	    		   }
	    		   
                   if(iHeaderFrenchSubject >= 0) {
                       strFrenchSubject = arrayRow.get(iHeaderFrenchSubject);
                       if(strFrenchSubject != null && strFrenchSubject.length() > 0)
                           { arraySubjectVariations.add(strFrenchSubject); }
                   }
	    		   
	    		   // Format the date field
	    		   startUTC = 0;
	    		   try {
	    			    Date dateTemp = _DateFormat.parse(strTemp);
		       			if(dateTemp != null) {
		       				// Set it to the 12th hour so that it
		       				// appears on the same day regardless of the time zone.
		       				utcCal.setTime(dateTemp);
		       				utcCal.set(Calendar.HOUR_OF_DAY, 12);
		       				utcCal.set(Calendar.MINUTE, 0);
		       				utcCal.set(Calendar.SECOND, 0);
		       				utcCal.set(Calendar.MILLISECOND, 0);
		       				
		       				// A StartDate parses to 00:00 UTC and is moved to 12:00 UTC. That
		       				// instant falls on the same calendar date for any offset from UTC-12
		       				// to UTC+11.
		       				startUTC = utcCal.getTimeInMillis();
		            	}
		       			
	    			} catch(ParseException e) {
						// The row keeps startUTC 0, and addHoliday rejects that by inserting
						// nothing. The row still counts in iAddedHolidays and may open a
						// transaction.
						startUTC = 0;
					}
		       		
		       		// The localized subject becomes the stored subject. The original is moved into
		       		// the variations so duplicate checks still match either spelling.
		       		if(bEnglishLanguage && strEnglishSubject != null && strEnglishSubject.length() > 0) {
		       		    arraySubjectVariations.add(strSubject);
		       		    strSubject = strEnglishSubject;
		       		} else if(bFrenchLanguage && strFrenchSubject != null && strFrenchSubject.length() > 0) {
                        arraySubjectVariations.add(strSubject);
                        strSubject = strFrenchSubject;
                    }
		       		
    		       Log.startTimer();
    	    	   // Every row is checked against existing holidays and user events before
    	    	   // insertion. Rerunning a file, or enabling two files that share a holiday, does
    	    	   // not insert it twice. The first enabled file in addHolidaysToInternalEvents()
    	    	   // supplies the stored subject.
    	    	   if(isHoliday(strSubject, startUTC, strRRules, arraySubjectVariations) == false) {
    	    		   // Make sure to wrap all holiday inserts in a transaction    		       
    	    		   m_lMillisecondsIsHoliday += Log.endTimer(); 
    	    		   // A transaction is opened only when something is about to be inserted, so a
    	    		   // file with nothing new never opens one.
    	    		   if(bAutoCommit ==  false) {
    		       		beginTransaction();
    		       		bAutoCommit = true;
    	    		   }
    		       	   Log.startTimer();
    	    		   iAddedHolidaysInTransaction += addHoliday(strSubject, startUTC, strRRules, strCategory);
    	    		   iAddedHolidays++;
    	    		   m_lMillisecondsAddHoliday += Log.endTimer();
                	   // The count is in inserted instances, not CSV rows, because addHoliday
                	   // returns how many rows it inserted. A batch is committed once it passes
                	   // 100, so one recurring holiday can push a batch well beyond 100 before the
                	   // check runs.
                	   if(iAddedHolidaysInTransaction > iCommitBatchSize) {
                  		  Log.startTimer();
                  		  endTransaction();
                  		  m_lMillisecondsEndTransaction += Log.endTimer();
                  		  iAddedInstances += iAddedHolidaysInTransaction;
                  		  iAddedHolidaysInTransaction = 0;
                  		  bAutoCommit = false;
                  		  
                  	   }
               	    }
    	    	   else
    	    		   m_lMillisecondsIsHoliday += Log.endTimer(); 
    	    	   
    	       }
    		   
    		   // This closes the last batch, which never reached the size limit.
    		   if(bAutoCommit == true) {
               		Log.startTimer();
               		endTransaction();
               		m_lMillisecondsEndTransaction += Log.endTimer();
               		iAddedInstances += iAddedHolidaysInTransaction;
           	   }
    		   
    		   bReturn = true;
    	   } else {
    		   Log.d("ClSqlDatabase", "addHolidaysToInternalEvents() failed to locate Subject/StartDate/RRULE headers");
    		   bReturn = false;
    	   }
    	   
       } else {
    	   Log.d("ClSqlDatabase", "addHolidaysToInternalEvents() failed to parse CSV data");
    	   bReturn = false;
       }
       
       Log.d("ClSqlDatabase", "addHolidaysToInternalEvents() added " + iAddedHolidays + " records, " + iAddedInstances + " instances (" + Log.endTimer() + " milliseconds)");
       Log.d("ClSqlDatabase", "IsHoliday: " + m_lMillisecondsIsHoliday + ", " +
    		      "AddHoliday: " + m_lMillisecondsAddHoliday + ", " + 
    		      "EndTransaction: " + m_lMillisecondsEndTransaction); 
       
       return(bReturn);
   }

   protected boolean isHoliday(String strHolidayName, long startUTC, String strRRules, ArrayList<String> subjectVariations) {
	   boolean bReturn = false;
	   Cursor cursor = null;
	   String   strWhere  = null;
	   String   strRecurrenceWhere = null;
	   // Subject with periods and apostrophes removed
	   String[] arrayProjection = {"REPLACE(REPLACE(subject, '.', ''), \"'\", '') AS newSubject"};
	   ArrayList<String> arraySubject = new ArrayList<String>();
	   ArrayList<String> arrayArgs  = new ArrayList<String>();
	   
	   if(strHolidayName == null || strHolidayName.length() == 0) {
		   return(false);
	   }
	   
       arraySubject.add(strHolidayName);
       if(subjectVariations != null && subjectVariations.size() > 0) {
    	   for(String strVariant : subjectVariations)
    		   { arraySubject.add(strVariant); }
       }
	   
	   // A one-off holiday matches only an exact startUTC, which is the noon UTC value. A
	   // recurring holiday matches any stored recurring holiday with a matching subject, whatever
	   // its start date.
	   if(strRRules == null || strRRules.length() == 0) {
	       arrayArgs.add(Integer.toString(10002));
           arrayArgs.add(Long.toString(startUTC));
           strRecurrenceWhere = "internal_recordType=? AND startUTC=?";

       } else {
           // We are dealing with a recurrence rule, so just check the subject
           arrayArgs.add(Integer.toString(10002));
           strRecurrenceWhere = "internal_recordType=? AND (rrule NOT NULL AND length(rrule)>0)";
       }

       // The placeholders must stay in the same order as arrayArgs. With two variations the clause
       // becomes "internal_recordType=? AND startUTC=? AND (newSubject LIKE ? OR newSubject LIKE ?
       // OR newSubject LIKE ?)". Its arguments are 10002, startUTC, the name and then both
       // variations.
       strWhere = strRecurrenceWhere + " AND (";
       strRecurrenceWhere = "";
	   

       for(String strSubject : arraySubject) {
           if(strRecurrenceWhere.length() > 0) { strRecurrenceWhere += " OR "; }
           strRecurrenceWhere += "newSubject LIKE ?";
           arrayArgs.add(strSubject.replace("'", "").replace(".", ""));
       }

       strWhere += strRecurrenceWhere + ")";
       cursor = getInternalEvents(arrayProjection, strWhere,  arrayArgs.toArray(new String[arrayArgs.size()]), null);
	   if(cursor != null) {
		   if(cursor.moveToFirst() == true)    
			   { bReturn = true; }
		   cursor.close();
	   }
	   
	   // If we did not find a internal event then lets check if someone added a Holiday
	   if(bReturn == false) {
		    String strEventsWhere = null;
	       	arrayArgs.clear();
	       	arrayArgs.add("0");
	       	arrayArgs.add(Long.toString(startUTC));
	       	arrayArgs.add("1");
	       	
            strRecurrenceWhere = "";
            for(String strSubject : arraySubject) {
                if(strRecurrenceWhere.length() > 0) { strRecurrenceWhere += " OR "; }
                strRecurrenceWhere += "newSubject LIKE ?";
                arrayArgs.add(strSubject.replace("'", "").replace(".", ""));
            }	       	

       	    // The argument order is clxdeleted "0", startTimestampUTC set to startUTC, then allDay
       	    // "1", followed by the subjects. A user event matches on date only when it is not
       	    // recurring.
       	    strEventsWhere = "clxdeleted=? AND (length(rrule)>0 OR startTimestampUTC=?) AND allDay=? AND " +
	       	    		    "(" + strRecurrenceWhere + ")";
	       	    		
	       	cursor = getEvents(arrayProjection, strEventsWhere,  arrayArgs.toArray(new String[arrayArgs.size()]), null);
		    if(cursor != null) {
		    	if(cursor.moveToFirst() == true) 
			       { bReturn = true; }
		        cursor.close();
		    }
	   	}
	   return(bReturn);
   }
   
   protected int addHoliday(String strSubject, long startUTC, String strRRules, String strCategory) {
	   Integer iReturn = 0;
	   Calendar calStartTime = null;
	   long     startUTCInstance = 0;
	   long     startTimestampUTC = 0;
	   ContentValues cv = new ContentValues();
	   long     modHighRes = 0;
	   int      iColor = 0;
	   int      iMaxYear = 0;
	   int      iMinYear = 0;

	   if(strSubject == null || strSubject.length() == 0) {
		   Log.d("ClSqlDatabase", "addHoliday() failed, invalid subject");
		   return(iReturn);
	   }
	   
	   if(startUTC == 0) {
        	Log.d("ClSqlDatabase", "addHoliday(" + strSubject + ") failed, invalid StartDate");
            return(iReturn);
       }

	   calStartTime = Calendar.getInstance();
	   modHighRes = System.currentTimeMillis();

	   // Only add instances up to 5 years in the future
	   iMaxYear = calStartTime.get(Calendar.YEAR) + 5;
	   int iCalendarMaxYear = calStartTime.getMaximum(Calendar.YEAR);

	   // The color comes from the first entry of the category list.
	   iColor = getCategoryColor(2, CL_Tables.getFirstEntryInList(strCategory));

	   // Start one year back, or two years back in the second half of the year
	   if(calStartTime.get(Calendar.MONTH) >= Calendar.JULY)
		   { iMinYear = calStartTime.get(Calendar.YEAR) - 2; }
	   else
		   { iMinYear = calStartTime.get(Calendar.YEAR) - 1; }

	   // This keeps iMaxYear within what Calendar can represent.
	   if(iMaxYear > iCalendarMaxYear)
		   { iMaxYear = iCalendarMaxYear; }

	   // calStartTime uses the device time zone, so startTimestampUTC is local midnight of the
	   // holiday's local date. This is also the year used for the window check.
	   calStartTime.setTimeInMillis(startUTC);

	   calStartTime.set(Calendar.HOUR_OF_DAY, 0);
	   calStartTime.set(Calendar.MINUTE, 0);
	   calStartTime.set(Calendar.SECOND, 0);
	   calStartTime.set(Calendar.MILLISECOND, 0);
	   
	   startTimestampUTC = calStartTime.getTimeInMillis();
	   // Despite the name, this holds a calendar year and is compared against iMinYear and
	   // iMaxYear.
	   startUTCInstance = calStartTime.get(Calendar.YEAR);
	   
	   // Populate basic fields
	   cv.put("subject", strSubject);
	   cv.put("internal_modifiedHH", modHighRes);
	   cv.put("clxcategory", strCategory);
	   cv.put("multiCategory", CL_Tables.normalizeList(strCategory));
       cv.put("startUTC", startUTC);
       cv.put("endUTC", startUTC);
       cv.put("displayDay", startTimestampUTC);
 	   cv.put("displayTime", 43200000L);  // 12 hours in milliseconds
       
	   cv.put("isAllDay", 1);
       cv.put("internal_recordType", (short)10002);
       cv.put("alarmInstance", 0);
       cv.put("master_id", 0);
       cv.put("recurring_parentId", 0);
       cv.put("location", "");
       cv.put("rrule", strRRules);
       cv.put("private", 0);
       cv.put("completed", 0);
       cv.put("busyStatus", 0);
       cv.put("lastSnooze", 0);
       cv.put("lastSnoozeTime", 0);
       cv.put("alarmTone", "");    // Always use global alarm tone
       cv.put("colorInt", iColor);
       
       if(strRRules != null && strRRules.length() != 0) {       	   
           ArrayList<RecurringHelper.RecurringInstance> arrayRecurrence = null;
           Calendar calMaxYear = Calendar.getInstance();

           // Only the year is changed, so the generation range ends on today's month and day in
           // iMaxYear, not at the end of that year.
           calMaxYear.set(Calendar.YEAR, iMaxYear);
           RecurringHelper recurringHelper = null;
           recurringHelper = new RecurringHelper(strRRules, startUTC);
           arrayRecurrence = recurringHelper.getInstances(startUTC, calMaxYear.getTimeInMillis(), -1, 0L, "UTC");
           if(arrayRecurrence != null) {     	       
		  		
		  		// The same ContentValues is reused for every instance. Only the display and
		  		// start/end fields change, so every row keeps the rrule, subject and category.
		  		for(RecurringHelper.RecurringInstance instance : arrayRecurrence) {
		  			calStartTime.setTimeInMillis(instance.m_lStartDate );
	    			calStartTime.set(Calendar.HOUR_OF_DAY, 0);
	    			calStartTime.set(Calendar.MINUTE, 0);
	    			calStartTime.set(Calendar.SECOND, 0);
	    			calStartTime.set(Calendar.MILLISECOND, 0);
	    			
		  			startTimestampUTC = calStartTime.getTimeInMillis();
		  			startUTCInstance = calStartTime.get(Calendar.YEAR);
		  			
		  			// Instances before iMinYear are produced by getInstances (which starts at
		  			// startUTC) but are not inserted.
		  			if(startUTCInstance >= iMinYear &&
		  			   startUTCInstance <= iMaxYear) {
		  				cv.put("displayDay", startTimestampUTC);
		  				cv.put("displayTime", 43200000L);  // 12 hours in milliseconds
		  				cv.put("startUTC", instance.m_lStartDate);
		  				cv.put("endUTC", instance.m_lEndDate);
		  			
		  			
		  				insertInternalEvent(cv);
		  				iReturn++;
		  			}
		  		}
           }
       } else if(startUTCInstance >= iMinYear &&
     		   	 startUTCInstance <= iMaxYear) {
		    insertInternalEvent(cv);
		    iReturn = 1;
       }
	   
	   return(iReturn);
   }
   
   /**
    * Delete all internal event records that have a role of holiday
    */
   protected void deleteAllHolidayInternalEvents() {
	   
	   String   strWhere  = null;
	   String[] arrayWhere = new String[1];
	   
	   arrayWhere[0] = Integer.toString(10002);
	   strWhere      = "internal_recordType=?";
	   
	   delete(CL_Tables.InternalEvents.CONTENT_URI, strWhere, arrayWhere);
   }
   
   /**
    * Used to fully rebuild holidays as calendar events
    */
   public void rebuildHolidayInternalEvents() {
	   deleteAllHolidayInternalEvents();
	   // The delete uses type 10002, the same type addHoliday writes, so only holidays are
	   // removed.
	   App.setPrefLong("builtHolidays", 0L);
   }

   /**
    * Used to create a category if it is not already created
    */
   public void createHolidayCategory(String categoryToCreate) {
       if(isCategory(categoryToCreate) == false) {
           ContentValues values = new ContentValues();

           values.put("clxcategory", categoryToCreate);
           // colorIndex 5 must stay in step with COLORS[5] used for the color value.
           values.put("color", CL_Tables.Categories.AndroidToColor(CL_Tables.Categories.COLORS[5]));
           values.put("colorIndex", 5);
           values.put("isContact", false);
           values.put("isCalendar", true);
           values.put("isTask", false);
           values.put("isMemo", false);
           values.put("isExpense", false);
           
           updateCategory(0L, values);
           Log.d("ClSqlDatabase", "createHolidayCategory() creating category: " + values.getAsString("clxcategory"));
       }
   }

   public static String getLastSQLVersion(Context context) {
   	   String strVersion = null;
   	   String strPath = App.getStorageLocationDb(context);
   	   
   	   if(strPath != null && strPath.length() > 0) {
   		   // The storage path is joined directly to the file name, so it must end with a
   		   // separator.
   		   strVersion = Utility.fileToString(strPath + "dbinfo.txt" );
   	   }

   	   // This never returns null; a missing path or unreadable file gives "".
   	   if(strVersion == null) { strVersion = ""; }

   	   return(strVersion);
   }
   
   /**
    * Recalculates the localTime value of events that are not all day events
    */
   public void updateEventLocalTimes() {
       String[] arrayFields = {"_id", "eventTZ"};
       ArrayList<String> arrayWhere = new ArrayList<String>();
       ContentValues values = new ContentValues();
       boolean bMoveToFirst = false;
       long    ts = 0;
       Cursor cursor = null;
       String strEventTimeZone = null;

       // This does nothing unless usePhoneLocalTimeHomeTZOnly() is true.
       if(App.usePhoneLocalTimeHomeTZOnly() == false)
          { return; }

       Log.d("ClSqlDatabase", "updateEventLocalTimes() START");

       // Reset the localTime of all events
       values.clear();
       values.put("localTime", 0);
       arrayWhere.clear();
       arrayWhere.add(Integer.toString(1));
       arrayWhere.add(Integer.toString(2));

       // The reset must run first: every event with 1 or 2 goes back to 0, and the query below
       // selects localTime=0.
       mySqlDatabaseHelper.update("calendar", values,
                                  "localTime=? OR localTime=?",
                                  arrayWhere.toArray(new String[arrayWhere.size()]));


       // Next initialize the non deleted events that are not all day events
       arrayWhere.clear();
       arrayWhere.add(Integer.toString(0));
       arrayWhere.add(Integer.toString(0));
       arrayWhere.add(Integer.toString(0));
       cursor = this.getEvents(arrayFields,
                               "localTime=? AND allDay=? AND clxdeleted=?",
                               arrayWhere.toArray(new String[arrayWhere.size()]),
                               null);
       if(cursor != null) {
          bMoveToFirst = cursor.moveToFirst();
          if(bMoveToFirst == true) {
             int iCount = 0;
             // The transaction is opened only when the cursor has at least one row.
             this.beginTransaction();
             while(bMoveToFirst == true) {
                ts = cursor.getLong(0);
                strEventTimeZone = cursor.getString(1);

                values.clear();


                // 1 marks events shown in phone local time, 2 all others. Deleted and all-day
                // events stay at 0 after the reset.
                if(App.usePhoneLocalTime(strEventTimeZone) == true) {
                   values.put("localTime", 1);
                } else {
                   values.put("localTime", 2);
                }

                this.updateEvent(ts, values);
                iCount++;
                // Every 100 updates the transaction is closed and reopened. The final partial
                // batch is closed after the loop.
                if(iCount % 100 == 0)
                   { this.endTransaction(); this.beginTransaction(); }

                bMoveToFirst = cursor.moveToNext();
             }
             this.endTransaction();
          }
          // Always clean up our cursor
          cursor.close();
       }

       Log.d("ClSqlDatabase", "updateEventLocalTimes() END");
   }
   
   
     // Priority Strings
   /**
    * Returns a Cursor with all fields of the matching priority strings
    * 
    * @param selection
    * @param selectionArgs
    * @return Cursor or null if the query failed
    */
   public Cursor getPriorityStrings(String selection, String[] selectionArgs) {
	   return getPriorityStrings(PriorityStrings.FIELDS_ALL, selection, selectionArgs);
   }
   
   /**
    * Returns a Cursor with the given fields of the matching priority strings
    * 
    * @param projection
    * @param selection
    * @param selectionArgs
    * @return Cursor or null if the query failed
    */
   public Cursor getPriorityStrings(String[] projection, String selection, String[] selectionArgs) {
	   Cursor cursor = null;
	   
	   // Query errors are logged and turned into null; callers must check for null and close the
	   // cursor.
	   try {
		   cursor = this.mySqlDatabaseHelper.query("priorityStrings", projection, selection, selectionArgs, null, null, null);
	   } catch (Exception e) {
		   Log.e("ClSqlDatabase", "getPriorityStrings()", e);
		   cursor = null;
	   }
	   return cursor;	   
   }
   
   
   /**
    * Used to initialize all tables that have been added as new table features
    * 
    */
   private void initializeTables() {
	   initializeTables(getContext(), m_arrayTables);
   }
   
   /**
    * Used to initialize all tables that have been added as new table features
    * 
    */
   private static void initializeTables(Context context, ArrayList<TableBase> arrayTables) {
	   // Entries are appended to the given list, which is not cleared first. PriorityStrings is
	   // always added; the Plan Plus tables only when isPlanPlus() is true.
	   arrayTables.add(PriorityStrings.Instance);
	   	   	   
	   // Plan Plus tables
	   if(App.isPlanPlus(context)) {
	       arrayTables.add(Missions.Instance);
		   arrayTables.add(Values.Instance);
		   arrayTables.add(Goals.Instance);
		   arrayTables.add(Roles.Instance);
		   arrayTables.add(SubGoals.Instance);
		   arrayTables.add(SubRoles.Instance);
	   }
   }
}
