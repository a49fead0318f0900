package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClSqlDatabase
{
    public SQLiteDatabaseHelper mySqlDatabaseHelper = null;
    private Context             mContext            = null;
    public QueryInfo m_cLastQueryInfo = null;

    public long createTaskFromEvent(long aTaskID, long lEventID)
    {

        long lStartDate      = 0;
        long lStartTimestamp = 0;
        long lAlarmDateTime  = 0;
        boolean bInserted = false;

        // Start date and alarm are read from the internal event looked up by lEventID, while the
        // remaining fields come from the row that getEvent returns for aTaskID. If either lookup
        // finds no row, the method inserts nothing and returns 0.
        Calendar cRightNow = Calendar.getInstance();
        boolean bFoundTask   = false;
        String  sCategory    = "";
        String  sMultiCategory = "";
        String  sSubject     = "";
        String  sContactIDs = "";
        String  sContactNames = "";
        String  sLocation = "";
        String  sNote = "";
        int iCompleted  = 0;
        int iPrivate = 0;
        String sRRule = "";
        long lAllDay = 0;

                // Start date and alarm come from the internal event
                Cursor cInternalEventCursor = getInternalEvent(lEventID);
                if (cInternalEventCursor != null)
                {
                    if (cInternalEventCursor.moveToFirst() == true)
                    {
                        lStartDate      = cInternalEventCursor.getLong(4);
                        // The start date and the start timestamp come from the same column, so the
                        // two values written below are always equal before conversion.
                        lStartTimestamp = cInternalEventCursor.getLong(4);
                        lAlarmDateTime  = cInternalEventCursor.getLong(7);
                    }

                    cInternalEventCursor.close();
                }
                
                Cursor cTaskCursor = getEvent(aTaskID);
                if (cTaskCursor != null)
                {
                    if (cTaskCursor.moveToFirst() == true)
                    {
                        bFoundTask = true;
                    }
                    else
                    {
                        bFoundTask = false;
                    }
                }

                if (bFoundTask == true)
                {
                    sSubject = cTaskCursor.getString(1);
                    iCompleted = cTaskCursor.getInt(36);
                    iPrivate = cTaskCursor.getInt(24);
                    sCategory = cTaskCursor.getString(2);
                    sMultiCategory = cTaskCursor.getString(21);
                    sRRule = cTaskCursor.getString(11);
                    sContactIDs = cTaskCursor.getString(22);
                    sContactNames = cTaskCursor.getString(23);
                    sLocation = cTaskCursor.getString(18);
                    sNote = cTaskCursor.getString(17);
                    lAllDay = cTaskCursor.getInt(5);

                    cTaskCursor.close();
                }
                
                if (bFoundTask == true)
                {
                    ContentValues clTaskValues = new ContentValues();
                    clTaskValues.put("subject", sSubject);

                    // A start value of 0 means the internal event had no row or no start, so
                    // startDate2 and startTimestamp are left out of the insert. alarmDateTime is
                    // still written, even when it is 0.
                    if (lStartDate != 0)
                    {
                        // Timed values pass through getTaskTime using a Calendar set to that
                        // instant. All-day values are stored exactly as read.
                        if (lAllDay == 0)
                        {
                            cRightNow.setTimeInMillis(lStartDate);
                            clTaskValues.put("startDate2", getTaskTime(cRightNow));
                        }
                        else
                            clTaskValues.put("startDate2", lStartDate);
                        
                    }
                    if (lStartTimestamp != 0)
                    {
                        if (lAllDay == 0)
                        {
                            cRightNow.setTimeInMillis(lStartTimestamp);
                            clTaskValues.put("startTimestamp", getTaskTime(cRightNow));
                        }
                        else
                            clTaskValues.put("startTimestamp", lStartTimestamp);
                    }
                    clTaskValues.put("alarmDateTime",  lAlarmDateTime);
                    clTaskValues.put("completed",      iCompleted);
                    // percentComplete is only set when completed is exactly 1. Any other value
                    // leaves that column to whatever the insert supplies.
                    if (iCompleted == 1)
                        clTaskValues.put("percentComplete", 100);

                    clTaskValues.put("private",        iPrivate);
                    clTaskValues.put("clxcategory",    sCategory);
                    clTaskValues.put("multiCategory",  sMultiCategory);
                    clTaskValues.put("rrule",          sRRule);
                    clTaskValues.put("multiContactIds",   sContactIDs);//a list of all clxContact record ids
                    clTaskValues.put("multiContactNames", sContactNames);//a list of all names in one string
                    clTaskValues.put("location",       sLocation);
                    clTaskValues.put("note",           sNote);
                    // aTaskID is reused to hold the id of the newly inserted task, and that new id
                    // is what the method returns.
                    aTaskID = insertTask(clTaskValues);
                    
                    bInserted = true;
                }

        
        if (bInserted == true)
            return aTaskID;
        else
            return 0;

    }


    public long createEventFromTask(long align, boolean bIrrelevant)
    {

        boolean bFoundTask = false;
        long lStartTimestampUTC = 0;
        long lAlarmDateTime = 0;
        long lEndTimestampUTC = 0;
        long lAlarmMins = -1;
        // Task Fields
        String sSubject = "";
        String sRRULE = null;
        int iCompleted = 0;
        int iPrivate = 0;
        String sCategory = "";
        String sMultiCategory = "";
        String sContactIDs = "";
        String sContactNames = "";
        String sLocations = "";
        String sNote = "";

        boolean bInserted = false;
        long align2 = align;

        Calendar cRightNow = Calendar.getInstance();

        // Get related info from TASK table
        Cursor cTaskCursor = getTask(align2);
        if (cTaskCursor != null)
        {
            if (cTaskCursor.moveToFirst() == true)
            {
                bFoundTask = true;
            }
            else
            {
                bFoundTask = false;
            }
        }

        // Create Event from Task;
        if (bFoundTask == true)
        {

            sSubject = cTaskCursor.getString(1);
            // When bIrrelevant is true, the rrule column is neither read nor written, so the new
            // event carries no recurrence.
            if (bIrrelevant == false)
                sRRULE = cTaskCursor.getString(21);
            iCompleted = cTaskCursor.getInt(5);
            iPrivate = cTaskCursor.getInt(14);
            sCategory = cTaskCursor.getString(2);
            sMultiCategory = cTaskCursor.getString(9);
            sContactIDs = cTaskCursor.getString(15);
            sContactNames = cTaskCursor.getString(16);
            sLocations = cTaskCursor.getString(7);
            sNote = cTaskCursor.getString(6);
            lStartTimestampUTC = cTaskCursor.getLong(13);
            lEndTimestampUTC = cTaskCursor.getLong(4);
            lAlarmDateTime = cTaskCursor.getLong(8);

            cTaskCursor.close();
            
            // Fills in a missing start or end from the other one, so the event always gets a
            // non-zero span. When both are 0, both take the current time as converted by
            // getTaskTime. For example, start 0 and end 1700000000000 give start = end =
            // 1700000000000.
            if (lEndTimestampUTC == 0 && lStartTimestampUTC == 0)
            {
                long lLogTime = getTaskTime(cRightNow);
                
                lStartTimestampUTC = lLogTime;
                lEndTimestampUTC = lLogTime;
            }
            else if (lEndTimestampUTC == 0 && lStartTimestampUTC != 0)
                lEndTimestampUTC = lStartTimestampUTC;
            else if (lEndTimestampUTC != 0 && lStartTimestampUTC == 0)
                lStartTimestampUTC = lEndTimestampUTC;

            // Alarm minutes before the start, or -1 for no alarm
            if (lAlarmDateTime != 0 && lAlarmDateTime <= lStartTimestampUTC)
                lAlarmMins = (lStartTimestampUTC - lAlarmDateTime)/60000;
        }

        if (bFoundTask == true)
        {
            ContentValues cTaskValues = new ContentValues();
            cTaskValues.put("subject", sSubject);
            // The local timestamps are written with the same values as the UTC ones.
            cTaskValues.put("startTimestampUTC", lStartTimestampUTC);
            cTaskValues.put("startTimestampLocal", lStartTimestampUTC);
            cTaskValues.put("endTimestampUTC", lEndTimestampUTC);
            cTaskValues.put("endTimestampLocal", lEndTimestampUTC);
            // Every event created here is marked all-day, whatever the task held.
            cTaskValues.put("allDay", 1);
            cTaskValues.put("alarmMins", lAlarmMins);
            cTaskValues.put("completed", iCompleted);
            cTaskValues.put("private", iPrivate);
            cTaskValues.put("clxcategory", sCategory);
            cTaskValues.put("multiCategory", sMultiCategory);
            if (bIrrelevant == false)
                cTaskValues.put("rrule", sRRULE);
            cTaskValues.put("multiContactIds", sContactIDs);
            cTaskValues.put("multiContactNames", sContactNames);
            cTaskValues.put("location", sLocations);
            cTaskValues.put("note", sNote);
            // align2 is reused to hold the id of the inserted event, and that new id is returned.
            align2 = insertEvent(cTaskValues);
            
            bInserted = true;
        }

        if (bInserted)
        {
            return align2;
        }
        else
            return 0;
    }

    public long getLastInternalEventID()
    {
        long lLastEventID = 0;

        // sqlite_sequence holds the highest id ever issued to each AUTOINCREMENT table. Rows that
        // were deleted do not lower it, so the value can point at a record that no longer exists.
        // The method returns 0 when the table has no sequence row yet.
        SQLiteQueryBuilderHelper sqlQueryHelper = new SQLiteQueryBuilderHelper(isEncrypted());
        sqlQueryHelper.setTables("sqlite_sequence");
        Cursor cCursor = sqlQueryHelper.query(mySqlDatabaseHelper, new String[] {"seq"}, "name=?", new String[]{"internal_events"}, null, null, null);
        if (cCursor != null)
        {
            if (cCursor.moveToFirst())
                lLastEventID = cCursor.getLong(0);

            cCursor.close();
        }

        return lLastEventID;
    }

    public long getLastTaskID()
    {
        long lLastTaskID = 0;
        
        // Same lookup as getLastInternalEventID, but for the tasks table.
        SQLiteQueryBuilderHelper sqlQueryHelper = new SQLiteQueryBuilderHelper(isEncrypted());
        sqlQueryHelper.setTables("sqlite_sequence");
        Cursor cCursor = sqlQueryHelper.query(mySqlDatabaseHelper, new String[] {"seq"}, "name=?", new String[]{"tasks"}, null, null, null);
        if (cCursor != null)
        {
            if (cCursor.moveToFirst())
                lLastTaskID = cCursor.getLong(0);
            
            cCursor.close();
        }
        
        return lLastTaskID;
    }

    public Cursor getTemplate(long aTemplateID)
    {
        return getTemplates(CL_Tables.Template.FIELDS_ALL, "_id=?", new String[] {Long.toString(aTemplateID)}, null);
    }
    
    public Cursor getTemplates(String[] alProjectionIn, String asWhere, String[] asWhereParams, String asOrderBy)
    {
        return getTemplates(alProjectionIn, asWhere, asWhereParams, asOrderBy, null, null, false);
    }
    
    public Cursor getTemplates(String[] alProjectionIn, String asWhere, String[] asWhereParams, String asOrderBy, String asLimit, String asGroupBy, boolean abJoinCategory)
    {
        Cursor cResults = null;
        try
        {
            SQLiteQueryBuilderHelper sqlQueryHelper = new SQLiteQueryBuilderHelper(isEncrypted());
            String sTables  = "templates";
    
            sqlQueryHelper.setTables(sTables);
            // The query info is recorded before the query runs, so it describes the last attempted
            // query even when that query throws.
            m_cLastQueryInfo = new QueryInfo(sTables, alProjectionIn, asWhere, asWhereParams, asOrderBy, abJoinCategory);
            // Any exception is logged and swallowed, and the caller gets null instead of a cursor.
            cResults = sqlQueryHelper.query(mySqlDatabaseHelper, alProjectionIn, asWhere, asWhereParams, asGroupBy, null, asOrderBy, asLimit);
        }
        catch (Exception ex)
        {
            Log.e("ClSqlDatabase", "getTemplates()", ex);
            Log.d("ClSqlDatabase", "Fields: " + Utility.arrayToString(alProjectionIn));
            Log.d("ClSqlDatabase", "Selection: " + asWhere);
            Log.d("ClSqlDatabase", "SelectionArgs: " + Utility.arrayToString(asWhereParams));
            Log.d("ClSqlDatabase", "SortOrder: " + asOrderBy);
            Log.d("ClSqlDatabase", "Limit: " + asLimit);
            Log.d("ClSqlDatabase", "GroupBy: " + asGroupBy);
            Log.d("ClSqlDatabase", "JoinCategory: " + abJoinCategory);
        }

        return cResults;
    }
    
    public int deleteTemplate(long lTemplateID)
    {
        return delete(CL_Tables.Template.CONTENT_URI, lTemplateID);
    }

    public long insertTemplate(ContentValues aTemplateValues)
    {
        return insert(CL_Tables.Template.CONTENT_URI, aTemplateValues);
    }

    public int updateTemplate(long lTemplateID, ContentValues aTemplateValues)
    {
        // The template id is carried in the URI path, so no selection or arguments are passed.
        return update(Uri.withAppendedPath(CL_Tables.Template.CONTENT_URI, Long.toString(lTemplateID)), aTemplateValues, null, null);
    }
    
    /**
     * Converts ContentValues to a JSON object
     * @param aRecord The contentValues to convert to a JSON Object
     * @return The json object or null on error
     */
    public JSONObject recordToJSON(ContentValues aRecord)
    {
        JSONObject jo = null;
        
        if (aRecord == null)
            return null;

        try
        {
            jo = new JSONObject();
            for (Map.Entry<String,Object> entry : aRecord.valueSet()) 
            {
                Object oValue = entry.getValue();
                // A null value fails every instanceof test, so nulls are dropped along with empty
                // strings. The resulting JSON only holds keys that have content.
                if(oValue instanceof String == false || ((String) oValue).length() != 0)// Don't save empty strings.
                {
                    if (oValue instanceof Integer)
                    {
                        jo.put(entry.getKey(), (Integer) oValue);
                    }
                    else if (oValue instanceof Long)
                    {
                        jo.put(entry.getKey(), (Long) oValue);
                    }
                    else if (oValue instanceof String)
                    {
                        jo.put(entry.getKey(), (String) oValue);
                    }
                    else if (oValue instanceof Short)
                    {
                        jo.put(entry.getKey(), (Short) oValue);
                    }
                    else if (oValue instanceof Boolean)
                    {
                        jo.put(entry.getKey(), (Boolean) oValue);
                    }
                    else if (oValue instanceof Byte)
                    {
                        jo.put(entry.getKey(), (Byte) oValue);
                    }
                    else if (oValue instanceof Float)
                    {
                        jo.put(entry.getKey(), (Float) oValue);
                    }
                    else if (oValue instanceof Double)
                    {
                        jo.put(entry.getKey(), (Double) oValue);
                    }
                    else if (oValue instanceof byte[])
                    {
                        jo.put(entry.getKey(), (byte[]) oValue);
                    }
                }
            }
        }
        catch(Exception ex)
        {
            Log.e("ClSqlDatabase", "recordToJSON()", ex);
            // Any failure discards the partly built object rather than returning a partial record.
            jo = null;
        }
        
        return jo;
    }
    
    /**
     * Converts a JSON string to an internal ContentValues
     * @param asJSONInfo The json string to convert
     * @return The contentValues or null on error.
     */
    public static ContentValues JSONtoContentValues(String asJSONInfo)
    {
        ContentValues cvResult = null;

        try
        {
            // A string that is not a valid JSON object makes the constructor throw, and the method
            // then returns null.
            cvResult = JSONtoContentValues(new JSONObject(asJSONInfo));
        }
        catch(Exception ex)
        {
            Log.e("ClSqlDatabase", "JSONtoContentValues()", ex);
            cvResult = null;
        }
            
        return cvResult;
    }

    /**
     * Converts a JSON object to an internal ContentValues
     * @param aJSONObject The json object to convert
     * @return The contentValues or null on error.
     */
    public static ContentValues JSONtoContentValues(JSONObject aJSONObject)
    {
        ContentValues clValues = null;

        if (aJSONObject == null)
            return null;
        
        try
        {   
            clValues = new ContentValues();
            // names() returns null for an object with no keys, so the length call below throws and
            // an empty object yields null.
            JSONArray jsonNames = aJSONObject.names();//Get the names of the fields in the object
            
            //Import the data
            int iCount = jsonNames.length();
            for (int i=0;i<iCount;i++)
            {
                String sKey   = jsonNames.getString(i);
                Object oValue = aJSONObject.get(sKey);
                
                // org.json hands back numbers as Integer, Long or Double. Nested objects, arrays
                // and JSON nulls match none of these tests and are skipped.
                if (oValue instanceof Integer)
                    clValues.put(sKey, (Integer) oValue);
                else if (oValue instanceof Long)
                    clValues.put(sKey, (Long) oValue);
                else if (oValue instanceof String)
                    clValues.put(sKey, (String) oValue);
                else if (oValue instanceof Boolean)
                    clValues.put(sKey, (Boolean) oValue);
                else if (oValue instanceof Double)
                    clValues.put(sKey, (Double) oValue);
            }
        }
        catch(Exception ex)
        {
            Log.e("ClSqlDatabase", "JSONtoContentValues()", ex);
            clValues = null;
        }
            
        return clValues;
    }

    /**
     * Transforms a contact record into a template.
     * 
     * @param cvContact The contact record
     * @return The template values
     */
    public ContentValues contactToTemplate(ContentValues cvContact)
    {
        // Create the json object from the contact data.
        ContentValues cvTemplate = new ContentValues();
        // recordToJSON drops empty and null values, so the has() checks below also treat those
        // fields as absent.
        JSONObject joContact = recordToJSON(cvContact);
        
        if (joContact != null)
        {
            try
            {
                // Strip the ids.
                joContact.remove("_id");
                joContact.remove("modifiedHH");
                joContact.remove("modifiedPC");
                joContact.remove("autoid");
                joContact.remove("id");
                joContact.remove("externalId");
                joContact.remove("recordType");
                joContact.remove("wirelessID");
                joContact.remove("hasHistory");
                joContact.remove("hasNote");
                
                // Remove unimportant fields.
                joContact.remove("firstName");
                joContact.remove("middleName");
                joContact.remove("lastName");
                joContact.remove("prefix");
                joContact.remove("suffix");
                joContact.remove("nickname");
                joContact.remove("displayText");
                joContact.remove("fullName");
                joContact.remove("pictureFile");
                joContact.remove("pictureFileSquare");
                
                // Remove unused fields.
                if (joContact.has("private") == true && joContact.getInt("private") == 0)
                    joContact.remove("private");
                
                // Remove the address label, lat and long if the address is empty.
                for (int i = 1; i <= 3; i++)
                {
                    if (joContact.has(CL_Tables.ClxContacts.getAddressLatitude(i)) == false || joContact.getLong(CL_Tables.ClxContacts.getAddressLatitude(i)) == 0)
                        joContact.remove(CL_Tables.ClxContacts.getAddressLatitude(i));
                    if (joContact.has(CL_Tables.ClxContacts.getAddressLongitude(i)) == false || joContact.getLong(CL_Tables.ClxContacts.getAddressLongitude(i)) == 0)
                        joContact.remove(CL_Tables.ClxContacts.getAddressLongitude(i));
                    if (joContact.has(CL_Tables.ClxContacts.getAddressFreeFormAddress(i)) == false || Utility.isNullOrEmpty(joContact.getString(CL_Tables.ClxContacts.getAddressFreeFormAddress(i))) == true)
                        joContact.remove(CL_Tables.ClxContacts.getAddressLabel(i));
                }

                // Remove the phone label if the phone number is empty.
                for (int i = 1; i <= 10; i++)
                {
                    if (joContact.has(CL_Tables.ClxContacts.getPhoneValue(i)) == false || Utility.isNullOrEmpty(joContact.getString(CL_Tables.ClxContacts.getPhoneValue(i))) == true)
                        joContact.remove(CL_Tables.ClxContacts.getPhoneLabel(i));
                }
                
                // Remove the IM protocol and label if there is no IM value.
                for (int i = 1; i <= 3; i++)
                {
                    if (joContact.has(CL_Tables.ClxContacts.getIMValue(i)) == false || Utility.isNullOrEmpty(joContact.getString(CL_Tables.ClxContacts.getIMValue(i))) == true)
                    {
                        joContact.remove(CL_Tables.ClxContacts.getIMServiceProtocol(i));
                        joContact.remove(CL_Tables.ClxContacts.getIMLabel(i));
                    }
                }

                // Remove the email label if the email address is empty.
                for (int i = 1; i <= 3; i++)
                {
                    if (joContact.has(CL_Tables.ClxContacts.getEmailValue(i)) == false || Utility.isNullOrEmpty(joContact.getString(CL_Tables.ClxContacts.getEmailValue(i))) == true)
                        joContact.remove(CL_Tables.ClxContacts.getEmailLabel(i));
                }

                // Set the contents.
                cvTemplate.put("recordType", (short) 1);
                // The whole stripped record is stored as one JSON string in the data column.
                cvTemplate.put("data", joContact.toString());
            }
            catch(Exception ex)
            {
                Log.e("ClSqlDatabase", "contactToTemplate()", ex);
            }
        }
        
        return cvTemplate;
    }
    
    /**
     * Transforms an event record into a template.
     * 
     * @param cvEvent The event record
     * @return The template values
     */
    public ContentValues eventToTemplate(ContentValues cvEvent)
    {
        // Create the json object from the event data.
        ContentValues cvTemplate = new ContentValues();
        JSONObject joEvent = recordToJSON(cvEvent);
        
        if (joEvent != null)
        {
            try
            {
                // Remove ids and unused fields.
                joEvent.remove("_id");
                joEvent.remove("modifiedHH");
                joEvent.remove("modifiedPC");
                joEvent.remove("autoid");
                joEvent.remove("id");
                joEvent.remove("externalId");
                joEvent.remove("recordType");
                joEvent.remove("wirelessID");
                // Local timestamps, snooze state and event time zone are removed, so a record
                // built from this template does not carry the source event's instance-specific
                // values.
                joEvent.remove("startTimestampLocal");
                joEvent.remove("endTimestampLocal");
                joEvent.remove("lastSnoozeTime");
                joEvent.remove("lastSnooze");
                joEvent.remove("eventTZ");
                joEvent.remove("eventTZInfo");
                
                // Remove unused fields.
                if (joEvent.has("private") == true && joEvent.getInt("private") == 0)
                    joEvent.remove("private");
                if (joEvent.has("completed") == true && joEvent.getInt("completed") == 0)
                    joEvent.remove("completed");
                if (joEvent.has("locLat") == true && joEvent.getLong("locLat") == 0)
                    joEvent.remove("locLat");
                if (joEvent.has("locLong") == true && joEvent.getLong("locLong") == 0)
                    joEvent.remove("locLong");
                if (joEvent.has("allDay") == true && joEvent.getLong("allDay") == 0)
                    joEvent.remove("allDay");
                // rruleTZ is kept only when a non-empty rrule remains alongside it.
                if (joEvent.has("rrule") == false || Utility.isNullOrEmpty(joEvent.getString("rrule")) == true)
                    joEvent.remove("rruleTZ");

                // Set the contents.
                cvTemplate.put("recordType", (short) 2);
                cvTemplate.put("data", joEvent.toString());
            }
            catch(Exception ex)
            {
                Log.e("ClSqlDatabase", "eventToTemplate()", ex);
            }
        }
        
        return cvTemplate;
    }
    
    /**
     * Transforms a task record into a template.
     * 
     * @param cvTask The task record
     * @return The template values
     */
    public ContentValues taskToTemplate(ContentValues cvTask)
    {
        // Create the json object from the task data.
        ContentValues cvTemplate = new ContentValues();
        JSONObject joTask = recordToJSON(cvTask);
        
        if (joTask != null)
        {
            try
            {
                // Remove ids and unused fields.
                joTask.remove("_id");
                joTask.remove("modifiedHH");
                joTask.remove("modifiedPC");
                joTask.remove("autoid");
                joTask.remove("id");
                joTask.remove("externalId");
                joTask.remove("recordType");
                joTask.remove("wirelessID");
                // Start dates and the alarm are dropped, so a task built from the template carries
                // none of the source task's dates.
                joTask.remove("startDate2");
                joTask.remove("startTimestamp");
                joTask.remove("alarmDateTime");
                
                // Remove unused fields.
                if (joTask.has("private") == true && joTask.getInt("private") == 0)
                    joTask.remove("private");
                if (joTask.has("completed") == true && joTask.getInt("completed") == 0)
                    joTask.remove("completed");
                if (joTask.has("percentComplete") == true && joTask.getInt("percentComplete") == 0)
                    joTask.remove("percentComplete");
                if (joTask.has("locLat") == true && joTask.getLong("locLat") == 0)
                    joTask.remove("locLat");
                if (joTask.has("locLong") == true && joTask.getLong("locLong") == 0)
                    joTask.remove("locLong");
                // The status is dropped when it is empty or equals the localized "not started"
                // text, compared without regard to case. This uses mContext, which must be set
                // before the call.
                if (joTask.has("status") == true && (Utility.isNullOrEmpty(joTask.getString("status")) == true || joTask.getString("status").equalsIgnoreCase(mContext.getString(R.string.status_not_started)) == true))
                    joTask.remove("status");

                // Set the contents.
                cvTemplate.put("recordType", (short) 3);
                cvTemplate.put("data", joTask.toString());
            }
            catch(Exception ex)
            {
                Log.e("ClSqlDatabase", "taskToTemplate()", ex);
            }
        }
        
        return cvTemplate;
    }
    
    /**
     * Transforms a memo record into a template.
     * 
     * @param cvMemo The memo record
     * @return The template values
     */
    public ContentValues memoToTemplate(ContentValues cvMemo)
    {
        // Create the json object from the memo data.
        ContentValues cvTemplate = new ContentValues();
        JSONObject joMemo = recordToJSON(cvMemo);
        
        if (joMemo != null)
        {
            try
            {
                // Remove ids and unused fields.
                joMemo.remove("_id");
                joMemo.remove("modifiedHH");
                joMemo.remove("modifiedPC");
                joMemo.remove("autoid");
                joMemo.remove("id");
                joMemo.remove("externalId");
                joMemo.remove("recordType");
                joMemo.remove("wirelessID");
                // sortTime is removed along with the ids.
                joMemo.remove("sortTime");
                
                // Remove unused fields.
                if (joMemo.has("private") == true && joMemo.getInt("private") == 0)
                    joMemo.remove("private");

                // Set the contents.
                cvTemplate.put("recordType", (short) 4);
                cvTemplate.put("data", joMemo.toString());
            }
            catch(Exception ex)
            {
                Log.e("ClSqlDatabase", "memoToTemplate()", ex);
            }
        }
        
        return cvTemplate;
    }
    
    
    /**
     * Transforms an expense record into a template.
     * 
     * @param cvExpense The expense record
     * @return The template values
     */
    public ContentValues expenseToTemplate(ContentValues cvExpense)
    {
        // Create the json object from the expense data.
        ContentValues cvTemplate = new ContentValues();
        JSONObject joExpense = recordToJSON(cvExpense);
        
        if (joExpense != null)
        {
            try
            {
                // Remove ids and unused fields.
                joExpense.remove("_id");
                joExpense.remove("modifiedHH");
                joExpense.remove("modifiedPC");
                joExpense.remove("autoid");
                joExpense.remove("id");
                joExpense.remove("externalId");
                joExpense.remove("recordType");
                joExpense.remove("wirelessID");
                
                // Remove unused fields.
                if (joExpense.has("private") == true && joExpense.getInt("private") == 0)
                    joExpense.remove("private");
                if (joExpense.has("locLat") == true && joExpense.getLong("locLat") == 0)
                    joExpense.remove("locLat");
                if (joExpense.has("locLong") == true && joExpense.getLong("locLong") == 0)
                    joExpense.remove("locLong");
                // A datetime or amount read as 0 is dropped so the template only keeps non-zero
                // values.
                if (joExpense.has("datetime") == true && joExpense.getLong("datetime") == 0)
                    joExpense.remove("datetime");
                if (joExpense.has("amount") == true && joExpense.getLong("amount") == 0)
                    joExpense.remove("amount");

                // Set the contents.
                cvTemplate.put("recordType", (short) 6);
                cvTemplate.put("data", joExpense.toString());
            }
            catch(Exception ex)
            {
                Log.e("ClSqlDatabase", "expenseToTemplate()", ex);
            }
        }
        
        return cvTemplate;
    }
    
    
    /**
     * Transforms a history record into a template.
     * 
     * @param cvHistory The history record
     * @return The template values
     */
    public ContentValues historyToTemplate(ContentValues cvHistory)
    {
        // Create the json object from the history data.
        ContentValues cvTemplate = new ContentValues();
        JSONObject joHistory = recordToJSON(cvHistory);
        
        if (joHistory != null)
        {
            try
            {
                // Remove ids and unused fields.
                joHistory.remove("_id");
                joHistory.remove("modifiedHH");
                joHistory.remove("modifiedPC");
                joHistory.remove("_id");
                joHistory.remove("recordType");
                joHistory.remove("wirelessID");
                
                // Remove unused fields.
                if (joHistory.has("private") == true && joHistory.getInt("private") == 0)
                    joHistory.remove("private");
                // Zero duration and zero timeStamp are dropped so the template only stores values
                // that were set.
                if (joHistory.has("duration") == true && joHistory.getInt("duration") == 0)
                    joHistory.remove("duration");
                if (joHistory.has("timeStamp") == true && joHistory.getInt("timeStamp") == 0)
                    joHistory.remove("timeStamp");

                // Set the contents.
                cvTemplate.put("recordType", (short) 7);
                cvTemplate.put("data", joHistory.toString());
            }
            catch(Exception ex)
            {
                Log.e("ClSqlDatabase", "historyToTemplate()", ex);
            }
        }
        
        return cvTemplate;
    }
    
    /**
     * Converts template data into record data.
     * 
     * @param aAvailableColumns The columns to return.
     * @param aTemplate The cursor with the template data
     * @return A cursor with the converted record data
     */
    public Cursor templateToRecord(String[] aAvailableColumns, Cursor aTemplate)
    {
        // Delegates to the three-argument overload with null as the third argument.
        return templateToRecord(aAvailableColumns, aTemplate, null);
    }
}
