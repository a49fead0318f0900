package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimeZone;

public class ClSqlDatabase {
    private Context mContext = null;

    /**
     * Holds the fields of one category. The m_bIs flags default to true, so a new entry applies to
     * every record type.
     */
    public static class CategoryInfo {
      public long    m_lID                = 0;         //The category ID
      public String  m_sName              = null;      //The name of the category
      public String  m_sAccountName       = null;      //The name of the account for the category
      public String  m_sAccountType       = null;      //The type of the account for the category
      public int     m_iColor         = 0;
      public int     m_iSpecialCode      = 0;         
      public int     m_iColorIndex       = -1;         
      public int     m_iColorBorder       = -1;         
      public long    m_lModifiedPC       = 0;
      public long    m_lModifiedHH       = 0;
      public long    m_lCalendarId       = 0;
      public boolean m_bChecked          = false;
      public boolean m_bIsContact        = true; 
      public boolean m_bIsCalendar       = true;
      public boolean m_bIsTask           = true;        
      public boolean m_bIsMemo           = true;        
      public boolean m_bIsExpense        = true;        
      public boolean m_bIsHistory        = true;        
      public boolean m_bPrivate          = false; 
      public long    m_lRingtoneID       = 0;
      public String  m_sEventAlarmID     = null;      //The ID of the event alarm sound to use
      public String  m_sTaskAlarmID      = null;      //The ID of the task alarm sound to use
      
      /**
       * Only the name is returned, and it may be null.
       */
      public String toString()
      {
        return m_sName;
      }
    }
    
    /** 
     * This is a simple utility class to hold currency information.
     */
    public static class ExpenseCurrencyInfo
    {
      public long      ID = 0;
      public String    Symbol = null;
      /**
       * Number of digits passed to the currency formatter along with the symbol.
       */
      public int       Digits = 0;
      public boolean   ReadOnly = false;
    }
    
    public ArrayList<String> getTTSForMemo(long lID)
    {
      ArrayList<String> sList  = new ArrayList<String>();
      String            sTemp  = null;
      
      Cursor cursor = getMemo(lID);
      if (cursor != null)
      {
        // Column numbers are positions in the cursor returned by getMemo. A missing record gives
        // an empty list.
        if (cursor.moveToFirst() == true)
        {
          sTemp = cursor.getString(1);
          if ((sTemp != null) && (sTemp.length() > 0))
            sList.add(sTemp);

          //Categories (both the values and name are added)
          sTemp = cursor.getString(4);
          if ((sTemp != null) && (sTemp.length() > 0))
          {
            // Strip leading and trailing separators and turn the inner ones into ", ", so ";A;B;"
            // is spoken as "A, B".
            while (sTemp.startsWith(";"))
              sTemp = sTemp.substring(1);
            
            while (sTemp.endsWith(";"))
              sTemp = sTemp.substring(0, sTemp.length() - 1);

            sTemp = sTemp.replace(";", ", ");

            sList.add(mContext.getString(R.string.categories) + ", " + sTemp);
          }
          
          //Linking Info (both the values and name are added)
          sTemp = cursor.getString(11);
          if ((sTemp != null) && (sTemp.length() > 0))
          {
            while (sTemp.startsWith(";"))
              sTemp = sTemp.substring(1);
            
            while (sTemp.endsWith(";"))
              sTemp = sTemp.substring(0, sTemp.length() - 1);

            sTemp = sTemp.replace(";", ", ");

            sList.add(mContext.getString(R.string.field_linking_info) + ", " + sTemp);
          }
          
          //Note
          sTemp = cursor.getString(9);
          if ((sTemp != null) && (sTemp.length() > 0))
          {
            ArrayList<String> sTxtList = TTSHelper.splitTextIntoSentences(sTemp);
            if ((sTxtList != null) && (sTxtList.size() > 0))
            {
              // The label goes only on the first sentence, so it is spoken once before the note.
              sTxtList.set(0, mContext.getString(R.string.note) + ", " + sTxtList.get(0));
              sList.addAll(sTxtList);
            }
          }
        }
        cursor.close();
      }
      
      return sList;
    }
    
    public ArrayList<String> getTTSForExpense(long lID)
    {
      ArrayList<String> sList  = new ArrayList<String>();
      String            sTemp  = null;
      ClxSimpleDateFormat cDateFormat = ClxSimpleDateFormat.getDateFormat(getContext());
      ClxSimpleDateFormat cTimeFormat = ClxSimpleDateFormat.getTimeFormat(getContext(), false);

      Cursor cursor = getExpense(lID);
      if (cursor != null)
      {
        // Column numbers are positions in the cursor returned by getExpense. A missing record
        // gives an empty list.
        if (cursor.moveToFirst() == true)
        {
          sTemp = cursor.getString(13);
          if ((sTemp != null) && (sTemp.length() > 0))
            sList.add(sTemp);

          sTemp = cursor.getString(17);
          if ((sTemp != null) && (sTemp.length() > 0))
            sList.add(sTemp);

          //Amount
          long lAmount = cursor.getLong(6);
          // A zero amount is not spoken.
          if (lAmount != 0)
          {
            long lCurrencyID = cursor.getLong(11);
            HashMap<Long, ExpenseCurrencyInfo> hash =  this.getExpenseCurrencyInfoMap();
            ExpenseCurrencyInfo cinfo = null;
            if (hash != null)
              cinfo = hash.get(lCurrencyID);
            
            // Without currency info for the ID, the raw stored amount is spoken.
            if (cinfo != null)
              sTemp = Expenses.getFormattedCurrency(cinfo.Symbol, cinfo.Digits, lAmount);
            else
              sTemp = Long.toString(lAmount);
            
            sList.add(sTemp);
          }
          
          //Payment Method
          long lPaymentMethod = cursor.getLong(10);
          // A payment method of 0 is not spoken.
          if (lPaymentMethod != 0)
          {
            sTemp = Expenses.getMethodName(lPaymentMethod);
            sList.add(mContext.getString(R.string.ExpensePayment) + ", " + sTemp);
          }

          //Date
          long lDate = cursor.getLong(8);
          if (lDate != 0)
          {
            sTemp = cDateFormat.format(lDate) + " " + cTimeFormat.format(lDate);
            sList.add(mContext.getString(R.string.Date) + ", " + sTemp);
          }
          
          //Categories (both the values and name are added)
          sTemp = cursor.getString(2);
          if ((sTemp != null) && (sTemp.length() > 0))
          {
            while (sTemp.startsWith(";"))
              sTemp = sTemp.substring(1);
            
            while (sTemp.endsWith(";"))
              sTemp = sTemp.substring(0, sTemp.length() - 1);

            sTemp = sTemp.replace(";", ", ");
            
            sList.add(mContext.getString(R.string.categories) + ", " + sTemp);
          }
          
          //Location
          sTemp = cursor.getString(12);
          if ((sTemp != null) && (sTemp.length() > 0))
            sList.add(mContext.getString(R.string.Location) + ", " + sTemp);

          //Linking Info (both the values and name are added)
          sTemp = cursor.getString(15);
          if ((sTemp != null) && (sTemp.length() > 0))
          {
            while (sTemp.startsWith(";"))
              sTemp = sTemp.substring(1);
            
            while (sTemp.endsWith(";"))
              sTemp = sTemp.substring(0, sTemp.length() - 1);

            sTemp = sTemp.replace(";", ", ");

            sList.add(mContext.getString(R.string.field_linking_info) + ", " + sTemp);
          }

          //Note
          sTemp = cursor.getString(7);
          if ((sTemp != null) && (sTemp.length() > 0))
          {
            ArrayList<String> sTxtList = TTSHelper.splitTextIntoSentences(sTemp);
            if ((sTxtList != null) && (sTxtList.size() > 0))
            {
              sTxtList.set(0, mContext.getString(R.string.note) + ", " + sTxtList.get(0));
              sList.addAll(sTxtList);
            }
          }
        }
        cursor.close();
      }
      
      return sList;
    }

    public ArrayList<String> getTTSForHistory(long lID)
    {
      ArrayList<String> sList  = new ArrayList<String>();
      String            sTemp  = null;
      ClxSimpleDateFormat cDateFormat = ClxSimpleDateFormat.getDateFormat(getContext());
      ClxSimpleDateFormat cTimeFormat = ClxSimpleDateFormat.getTimeFormat(getContext(), false);

      Cursor cursor = History.getRecord(lID);
      if (cursor != null)
      {
        // Column numbers are positions in the cursor returned by History.getRecord. A missing
        // record gives an empty list.
        if (cursor.moveToFirst() == true)
        {
          sTemp = cursor.getString(9);
          if ((sTemp != null) && (sTemp.length() > 0))
            sList.add(sTemp);
          
          //Type
          long lType = cursor.getInt(11);
          // The type is always spoken, even when it is 0.
          sList.add(mContext.getString(R.string.field_type) + ", " + History.getType(getContext(), (int)lType));

          //Date
          long lDate = cursor.getLong(6);
          if (lDate != 0)
          {
            sTemp = cDateFormat.format(lDate) + " " + cTimeFormat.format(lDate);
            sList.add(mContext.getString(R.string.Date) + ", " + sTemp);
          }

          //Duration
          long lDuration = cursor.getLong(7);
          // A zero duration is not spoken. The value is narrowed to int before formatting.
          if (lDuration != 0)
          {
            sTemp = Utility.getDuration(getContext(), (int)lDuration);
            sList.add(mContext.getString(R.string.field_duration) + ", " + sTemp);
          }

          //Categories (both the values and name are added)
          sTemp = cursor.getString(3);
          if ((sTemp != null) && (sTemp.length() > 0))
          {
            while (sTemp.startsWith(";"))
              sTemp = sTemp.substring(1);
            
            while (sTemp.endsWith(";"))
              sTemp = sTemp.substring(0, sTemp.length() - 1);

            sTemp = sTemp.replace(";", ", ");
            
            sList.add(mContext.getString(R.string.categories) + ", " + sTemp);
          }

          //Linking Info (both the values and name are added)
          sTemp = cursor.getString(13);
          if ((sTemp != null) && (sTemp.length() > 0))
          {
            while (sTemp.startsWith(";"))
              sTemp = sTemp.substring(1);
            
            while (sTemp.endsWith(";"))
              sTemp = sTemp.substring(0, sTemp.length() - 1);

            sTemp = sTemp.replace(";", ", ");

            sList.add(mContext.getString(R.string.field_linking_info) + ", " + sTemp);
          }

          //Note
          sTemp = cursor.getString(10);
          if ((sTemp != null) && (sTemp.length() > 0))
          {
            ArrayList<String> sTxtList = TTSHelper.splitTextIntoSentences(sTemp);
            if ((sTxtList != null) && (sTxtList.size() > 0))
            {
              sTxtList.set(0, mContext.getString(R.string.note) + ", " + sTxtList.get(0));
              sList.addAll(sTxtList);
            }
          }
        }
        cursor.close();
      }
      
      return sList;
    }

    /**
     * Use this function to sync the preferences from this class to the Alarm Database
     * Note: This function will not work if m_hashDefaults is not created.
     */
    public void updateAlarmDBPrefs(AlarmDatabase adb)
    {
      if (adb == null)
        return;
      
      // Without the defaults table the type of a key cannot be told, so nothing is copied.
      if (CL_Tables.CLPreferences.m_hashDefaults == null)
        return;
      
      Log.d("ClSqlDatabase", "updateAlarmDBPrefs()");      
      HashMap<String, Boolean> hash = App.getAlarmSettingStorableHash();
      Iterator<String> iterator = null;
      if (hash != null)
        iterator = hash.keySet().iterator();
      if (iterator != null)
      {
        while(iterator.hasNext()) 
        {
          String sKey = iterator.next();
          
          if (sKey != null)
          {
            if (CL_Tables.CLPreferences.m_hashDefaults.containsKey(sKey) == true)
            {
              Object obj = CL_Tables.CLPreferences.m_hashDefaults.get(sKey);
              if (obj != null)
              {
                // Numeric and boolean defaults are all copied as long, and any other default type
                // as a string. Keys with no default, or a null default, are skipped.
                if ((obj instanceof Long) || (obj instanceof Integer) || (obj instanceof Boolean))
                {
                  adb.setPrefLong(sKey, getPrefLong(sKey));
                }
                else
                {
                  adb.setPrefStr(sKey, getPrefStr(sKey));
                }
              }
            }
          }
        }
      }
    }

    /**
     * Utility function that calculates an alarm time for an event
     * @param lUntimedDate the event date
     * @param alarmReminder the reminder in minutes before the event, -1 for none
     * @param allDayOrDateless true if the date is an untimed date in UTC
     * @return the alarm time, 0 if there is no reminder
     */
    public static long getInternalEventAlarmTime(long lUntimedDate, long alarmReminder, boolean allDayOrDateless) {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Calendar local = Calendar.getInstance(TimeZone.getDefault());
        long lAlarmUTC;
        long offset = alarmReminder*DateUtils.MINUTE_IN_MILLIS;

        // -1 means no reminder and returns 0. The offset computed above is then not used.
        if (alarmReminder != -1) {
            // Untimed dates are kept in UTC. Their UTC year, month and day are rebuilt as local
            // midnight, so the alarm is relative to the local start of the day. For example, a
            // reminder of 15 subtracts 900000 ms from that midnight.
            if (allDayOrDateless) {
                now.setTimeInMillis(Utility.verifyUntimedDateInUTC(lUntimedDate));

                local.set(Calendar.YEAR, now.get(Calendar.YEAR));
                local.set(Calendar.MONTH, now.get(Calendar.MONTH));
                local.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));
                local.set(Calendar.HOUR_OF_DAY, 0);
                local.set(Calendar.MINUTE, 0);
                local.set(Calendar.SECOND, 0);
                local.set(Calendar.MILLISECOND, 0);
                lUntimedDate = local.getTimeInMillis();
            }
            // Timed dates are used as they are, minus the offset.
            lAlarmUTC = lUntimedDate - offset;
        } else
            lAlarmUTC = 0;

        return lAlarmUTC;
    }

    /**
     * Returns true if year is a leapyear
     * 
     */
    protected boolean isLeapYear(int iYear)
    {
      // Gregorian rule: 2000 is a leap year, 1900 is not, 2024 is.
      if (((iYear % 4) == 0) && 
          (((iYear % 400) == 0) || ((iYear % 100) != 0)))
      {
        return true;
      }
      
      return false;
    }
    
    /** 
     * Add contact birthdays to the internal events table.
     */
    protected void addBirthdaysToInternalEvents() { 
      addBirthdayAnniversaryToInternalEvents(10000);
      
      //Indicate that we have built the initial database
      setPrefLong("builtBirthdays", 1);
    }

    /** 
     * Add contact anniversaries to the internal events table.
     * 
     */
    protected void addAnniversariesToInternalEvents() { 
      addBirthdayAnniversaryToInternalEvents(10001);
      
      //Indicate that we have built the initial database
      setPrefLong("builtAnniversaries", 1);
    }
    
    /**
     * Returns the alarm time for the given date and reminder, 0 if there is no reminder.
     */
    protected long getAnniversaryBirthdayAlarm(long lReminderMillis, long lDate)
    {
      long lAlarmMillis = 0;
      
      if (lReminderMillis != -1)
      {
        // The reminder is read as milliseconds and split into days, hours and minutes. The days
        // move the date back, and the hours and minutes become a clock time on that day rather
        // than an offset. For example, 33 hours (118800000) gives 1 day and 9 hours, so the alarm
        // is at 9:00 on the day before the date.
        long lMins = lReminderMillis / DateUtils.MINUTE_IN_MILLIS;
        long lHours = lMins / 60;
        lMins = lMins % 60;
        long lDays = lHours / 24;
        lHours = lHours % 24;
        
        Calendar cTemp = Calendar.getInstance();
        cTemp.setTimeInMillis(lDate);

        //Set the time to 12:00 a.m.
        cTemp.set(Calendar.HOUR_OF_DAY, 0);
        cTemp.set(Calendar.MINUTE, 0);
        cTemp.set(Calendar.SECOND, 0);
        cTemp.set(Calendar.MILLISECOND, 0);        
        
        //Use these values to subtract days and set hours/minutes of the date 
        cTemp.add(Calendar.DAY_OF_MONTH, ((int)lDays) * -1);
        cTemp.set(Calendar.HOUR_OF_DAY, (int)lHours);
        cTemp.set(Calendar.MINUTE, (int)lMins);

        //Now get the value that will be used for the alarm
        lAlarmMillis = cTemp.getTimeInMillis();
      }
      
      return lAlarmMillis;
    }
 
    /**
     * Adds the birthday or anniversary internal events of all contacts that have the date set.
     */
    protected void addBirthdayAnniversaryToInternalEvents(int iType) { 
      Calendar cNow = Calendar.getInstance();
      int iNow = cNow.get(Calendar.YEAR);
      //Start in the current year minus one (OR two from July on)
      int iStart = iNow;
      if (cNow.get(Calendar.MONTH) >= Calendar.JULY)
        iStart--;
      iStart--;
      // Walk back to the nearest leap year at or before the start year. A Feb 29 date moved
      // forward then stays a real day instead of rolling into March.
      int iLastLeapYear = iStart;
      while (isLeapYear(iLastLeapYear) != true)
        iLastLeapYear--;
      
      Log.d("ClSqlDatabase", "addBirthdayAnniversaryToInternalEvents(" + ((iType == 10000 ? "Birthday" : "Anniversary")) + ") START");
      
      int          iCount2      = 0;
      long         lBirthday    = 0;

      String   sContactName  = null;
      String   sSelection    = null;
      String   sBirthday     = null;
      String   sCategory     = null;
      boolean  bPrivate      = false;
      String[] sqlArgs       = null;
      
      long lAlarmMins = 0;
      // Any type other than 10000 or 10001 leaves sSelection null, so no contacts are queried and
      // nothing is added.
      if (iType == 10000)
      {
        sqlArgs = new String[]{"0"};
        sSelection = "birthday NOT NULL AND length(birthday)>0 AND clxdeleted=?";
        lAlarmMins = getPrefLong("birthdayReminder");
      }
      else if (iType == 10001)
      {
        sqlArgs = new String[]{"0"};
        sSelection = "anniversary NOT NULL AND length(anniversary)>0 AND clxdeleted=?";
        // Anniversaries never get an alarm.
        lAlarmMins = -1;
      }


      //Get the default color for the event
      String sCategoryColor = "";
      if (iType == 10000)      
        sCategoryColor = getContext().getString(R.string.label_contact_birthday);     
      else if (iType == 10001)
        sCategoryColor = getContext().getString(R.string.label_contact_anniversary);      
      int iColor = getCategoryColor(2, sCategoryColor);
      
      Hashtable<String, CategoryInfo> cats = getCategoryListMap(2);
      
      String sDefaultAlarmSound = (App.AlarmDB != null ? App.AlarmDB.getPrefStr("alarmSoundUriEvent", null) : null);
      String sAlarmSound = AlarmDatabase.getAlarmSoundUriFromCategories(CL_Tables.normalizeList(sCategoryColor), cats, 2);
      if ((sAlarmSound == null) || (sAlarmSound.length() == 0))
      {
        //Use the default one
        sAlarmSound = sDefaultAlarmSound;
      }

      int           iRecordCount  = 0;
      int           iInsertCount  = 0;
      String        sLinkingInfo  = "";
      long          lContactID    = 0;
      long          lOriginalDate = 0;
      Cursor        cContacts     = null;
      boolean       bPerformYesNo = false;
      boolean       bTransactions = false;
      if ((sSelection != null) && (sSelection.length() > 0) && 
          ((cContacts = getContacts(CL_Tables.ClxContacts.CONTACT_FIELDS_ALL, sSelection, sqlArgs)) != null))
      {
        if (cContacts.moveToFirst() == true)
        {
          bPerformYesNo = true;
          
          do
          {
            // The category is created and its color read again only on the first contact row. When
            // no contact matches, nothing is created.
            if (bPerformYesNo == true)
            {
              //Add the category for the special event (Birthday/Anniversary)
              createBirthdayAnniversaryCategory(iType);
              //Get the default color for the event
              iColor = getCategoryColor(2, sCategoryColor);

              bPerformYesNo = false;
            }

            lContactID = cContacts.getLong(0);
            sContactName  = cContacts.getString(102);
            bPrivate      = cContacts.getInt(128) == 1;
            //Birthday or anniversary date depending on the type
            sBirthday     = null;
            if (iType == 10000)      
              sBirthday   = cContacts.getString(105);
            else if (iType == 10001)
              sBirthday   = cContacts.getString(106);
            
            sCategory     = sCategoryColor;
            sLinkingInfo  = cContacts.getString(127);
            if ((sLinkingInfo != null) && (sLinkingInfo.length() > 0))
            {
              //Add the linked categories of this contact
              sCategory = sCategoryColor + CL_Tables.normalizeList(sLinkingInfo);
            }
            Date ContactBirthdayDate = CL_Tables.ClxContacts.convertBirthdayAnniversary(sBirthday);
            lBirthday    = (ContactBirthdayDate != null ? ContactBirthdayDate.getTime() : 0);
            
            if ((sContactName != null) && (sContactName.length() > 0) && (lBirthday != 0))
            {
              // A transaction is opened only once a row will really be inserted.
              if (bTransactions == false)
              {
                beginTransaction();
                bTransactions = true;
              }
              
              //Keep the original date of the contact
              lOriginalDate = lBirthday;

              //Convert to a Calendar so we can modify the value
              cNow.setTimeInMillis(lBirthday);
  
              //If this is before the start year move it to the start year
              if (cNow.get(Calendar.YEAR) < iStart)
              {
                //If the date is Feb 29 use the last actual leap year
                if ((cNow.get(Calendar.MONTH) == Calendar.FEBRUARY) && (cNow.get(Calendar.DAY_OF_MONTH) == 29))
                {        
                  //Create the date using the last leap year
                  cNow.set(Calendar.YEAR, iLastLeapYear);
                }
                else
                {
                  //Create the date using the start year
                  cNow.set(Calendar.YEAR, iStart);
                }
                
                //Use the new date time value
                lBirthday = cNow.getTimeInMillis();
              }
  
              iCount2 += addBirthdayAnniversaryInternalEvent(lContactID, sContactName, lBirthday, iType, bPrivate, sCategory, iColor, lAlarmMins, sAlarmSound, lOriginalDate);
              iRecordCount++;
              
              //Commit the transaction after more than 100 added instances
              if (iCount2 > 100)
              {
                endTransaction();

                iInsertCount += iCount2;
                iCount2   = 0;
                
                bTransactions = false;
              }
            }
          } while (cContacts.moveToNext() == true);
        }
        
        //Free the cursor
        cContacts.close();

        //This is in case some records need saved
        if (bTransactions == true)
        {
          endTransaction();

          iInsertCount += iCount2;
        }
        
      }
      
      Log.d("ClSqlDatabase", "addBirthdayAnniversaryToInternalEvents(" + ((iType == 10000 ? "Birthday" : "Anniversary")) + ") END (" + iRecordCount + " records, " + iInsertCount + " instances)");
    }
    
    /**
     * Check if a birthday/anniversary already exists and add it as an internal event if it does not exist.
     * 
     */
    protected int addBirthdayAnniversaryInternalEvent(long lRecordId, String sName, long date, int iType, boolean isPrivate)
    {
      String sCategory = null;
      int iColor = 0;
      long lAlarm = 0;
      
      if (iType == 10000)
      {
        sCategory = getContext().getString(R.string.label_contact_birthday);
        lAlarm = getPrefLong("birthdayReminder");
      }
      if (iType == 10001)
      {
        sCategory = getContext().getString(R.string.label_contact_anniversary);
        lAlarm = -1;
      }

      String sLinkingInfo = null;
      Cursor cursor = getContact(lRecordId);
      if (cursor != null)
      {
        if (cursor.moveToFirst() == true)
          sLinkingInfo = cursor.getString(127);
        cursor.close();
      }
      // Linked categories of the contact are appended after the label, as in the bulk path.
      if ((sLinkingInfo != null) && (sLinkingInfo.length() > 0))
        sCategory += CL_Tables.normalizeList(sLinkingInfo);
      
      //Add the category for the special event (Birthday/Anniversary)
      createBirthdayAnniversaryCategory(iType);
      // The color comes from the first list entry, which is the birthday or anniversary label.
      iColor = getCategoryColor(2, CL_Tables.getFirstEntryInList(sCategory));
      Hashtable<String, CategoryInfo> cats = getCategoryListMap(2);
      
      String sDefaultAlarmSound = (App.AlarmDB != null ? App.AlarmDB.getPrefStr("alarmSoundUriEvent", null) : null);
      String sAlarmSound = AlarmDatabase.getAlarmSoundUriFromCategories(CL_Tables.normalizeList(sCategory), cats, 2);
      if ((sAlarmSound == null) || (sAlarmSound.length() == 0))
      {
        //Use the default one
        sAlarmSound = sDefaultAlarmSound;
      }

      // The same date is passed as the creation date, so the year count in the title starts at
      // that date.
      return addBirthdayAnniversaryInternalEvent(lRecordId, sName, date, iType, isPrivate, sCategory, iColor, lAlarm, sAlarmSound, date);
    }
    
    /** 
     * Add a contact birthday/anniversary to the internal events table, one event per year
     * from the year of the date up to five years from now.
     * 
     */
    protected int addBirthdayAnniversaryInternalEvent(long lRecordID, String sName, long lBirthDate, int iType, boolean bPrivate, String sCategory, int appColor, long lAlarmTime, String sAlarmSound, long lCreationDate)
    {
      if (lBirthDate == 0)
        return 0;
      
      if ((iType != 10000) && (iType != 10001))
        return 0;
      
      if ((sName == null) || (sName.length() == 0))
        return 0;
    
      if (lRecordID == 0)
        return 0;

      //Make sure this event isn't already in the database
      if (isBirthdayAnniversary(lRecordID, sName, lBirthDate, iType) == true)
        return 0;
      
      ContentValues value = new ContentValues();

      Calendar cNow = Calendar.getInstance();
      //Create the events up to five years from now
      int iStart = cNow.get(Calendar.YEAR);
      // iEnd is exclusive, so the last event is in the current year plus four. It is clamped to
      // the Calendar maximum year.
      int iEnd = iStart+5;
      int iMaxYear = cNow.getMaximum(Calendar.YEAR);
      if (iEnd > iMaxYear)
        iEnd = iMaxYear;
      
      int         iCount     = 0;
      long        iAlarm     = 0;
      long lCurrentTime = System.currentTimeMillis();
      long lCurrentTimeAhead = System.currentTimeMillis() + DateUtils.WEEK_IN_MILLIS;
  
      Calendar        cCreation = Calendar.getInstance();
      Calendar        cLocal    = Calendar.getInstance();      
      cCreation.setTimeInMillis(lCreationDate);
      
      //Setup the BirthDate
      cLocal.setTimeInMillis(lBirthDate);
      cLocal.set(Calendar.HOUR_OF_DAY, 0);
      cLocal.set(Calendar.MINUTE, 0);
      cLocal.set(Calendar.SECOND, 0);
      cLocal.set(Calendar.MILLISECOND, 0);        

      int iYear  = cLocal.get(Calendar.YEAR);
      int iMonth = cLocal.get(Calendar.MONTH);
      int iDay   = cLocal.get(Calendar.DAY_OF_MONTH);
      
      //Generate the title for the event
      String sTitle = sName;
      if (iType == 10000)
        sTitle = getContext().getString(R.string.persons_birthday);  
      else if (iType == 10001)
        sTitle = getContext().getString(R.string.persons_anniversary);

      sTitle = Utility.getString(sTitle, sName);
      
      // Fields that are the same for every year are set once here. The loop only overwrites the
      // per-year values.
      value.put("alarmInstance", (long)0);
      value.put("isAllDay", 1);
      value.put("master_id", lRecordID);

      value.put("internal_modifiedHH", System.currentTimeMillis());
      value.put("internal_recordType", iType);   

      value.put("recurring_parentId", 0);

      value.put("subject", sTitle);
      value.put("clxcategory", CL_Tables.getFirstEntryInList(sCategory));
      
      value.put("multiCategory", CL_Tables.normalizeList(sCategory));

      value.put("location", "");
      
      //Yearly recurrence
      value.put("rrule", "RRULE:FREQ=YEARLY;INTERVAL=1");
      
      //Private
      value.put("private", (bPrivate == true ? 1 : 0));

      //Contacts
      value.put("multiContactNames", CL_Tables.normalizeList(sName));
      value.put("multiContactIds", CL_Tables.normalizeList(Long.toString(lRecordID)));

      //Completeness
      value.put("completed", 0);
      //Free/Busy
      value.put("busyStatus", 0);

      value.put("lastSnooze", 0);
      value.put("lastSnoozeTime", 0);

      value.put("alarmTone", "");

      value.put("colorInt", appColor);
      
      //Loop through the years
      for (int i=iYear;i<iEnd;i++)
      {
        //Make sure the date has a day/month that is valid for this year
        cLocal.set(Calendar.YEAR, i);
        // Set year, then month, then day on every pass. The one-day add at the end of the previous
        // pass may have moved the calendar into the next month or year.
        cLocal.set(Calendar.MONTH, iMonth);
        // In years that are not leap years Feb 29 falls back to Feb 28. A lenient Calendar would
        // otherwise roll it to Mar 1.
        if ((iMonth == Calendar.FEBRUARY) && (iDay == 29) && (isLeapYear(i) != true))
          cLocal.set(Calendar.DAY_OF_MONTH, 28);
        else
          cLocal.set(Calendar.DAY_OF_MONTH, iDay);

        long lDayOnly = cLocal.getTimeInMillis();
        //The event lasts one day
        cLocal.add(Calendar.DAY_OF_MONTH, 1);
        long lNextDay = cLocal.getTimeInMillis();

        value.put("displayDay", lDayOnly);
        //Display the event at noon
        value.put("displayTime", (long)43200000);
        // startUTC and endUTC hold local midnight taken from cLocal in the default time zone, so
        // the event spans exactly one calendar day.
        value.put("startUTC", lDayOnly);
        value.put("endUTC", lNextDay);
        // The same ContentValues is reused for every year, so the alarm is reset here. Otherwise
        // an earlier year's alarm would be written again.
        value.put("alarmInstance", 0);

        //Add birthday/anniversary date to title
        value.put("subject", sTitle + " (" + ContactViewActivity.dateToYearString(cCreation, cLocal, (iType == 10001), getContext(), false) + ")");

        if (lAlarmTime != -1)
        {
          iAlarm = getAnniversaryBirthdayAlarm(lAlarmTime, lDayOnly);
          
          // Only alarms at or after the current time are stored. Past years keep alarmInstance at
          // 0.
          if (iAlarm >= lCurrentTime) //Only add future alarms
            value.put("alarmInstance", iAlarm);
        }

        long lEventId = insertInternalEvent(value);
        // This counts every insert attempt, including one where insertInternalEvent returned 0.
        iCount++;
        
        //Add the alarm for alarms within the next week
        if ((lEventId != 0) && (value.getAsLong("alarmInstance") != 0) && (App.AlarmDB != null) && (iAlarm <= lCurrentTimeAhead))
        {
          App.AlarmDB.addInternalEventAlarm(lRecordID, lEventId, 
                                            sTitle, "", 
                                            iAlarm, "", 0, 0, ((bPrivate) ? 1 : 0), lDayOnly, 
                                            1, lDayOnly, 
                                            CL_Tables.normalizeList(sCategory), sAlarmSound);
        }
      }
    
      return iCount;
    }    
}
