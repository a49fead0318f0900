package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.database.Cursor;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import org.json.JSONException;
import org.json.JSONObject;

/**************************************************************************************
 * This CloudSync class synchronizes the local database with the cloud service.
 *************************************************************************************/
public class CloudSync {
  /**
   * Last sync time per record type, indexed 0 contacts, 1 events, 2 tasks, 3 memos, 4 history, 5
   * categories. A value of 0 makes getNextContact, getNextEvent and getNextTask read the whole
   * table.
   */
  private static long[]                     m_lastSyncTime;

  /**
   * Maps a cloud JSON key to an index into the field-name array of memos (M), history (H) or
   * categories (Y).
   */
  private static Hashtable<String, Short>   m_sMapM;
  private static Hashtable<String, Short>   m_sMapH;
  private static Hashtable<String, Short>   m_sMapY;

  /**
   * Autoids written from cloud data during this pass. The upload and deletion passes skip them, so
   * they are not sent straight back.
   */
  private Hashtable<Long, Boolean>          m_mapSyncedAutoidA        = null;
  private Hashtable<Long, Boolean>          m_mapSyncedAutoidD        = null;
  private Hashtable<Long, Boolean>          m_mapSyncedAutoidT        = null;
  private Hashtable<Long, Boolean>          m_mapSyncedAutoidM        = null;
  private Hashtable<Long, Boolean>          m_mapSyncedAutoidH        = null;
  private Hashtable<Long, Boolean>          m_mapSyncedAutoidY        = null;
  /**
   * Stamp written to modifiedHH of every record stored in this pass, so all records of one pass
   * share a single time.
   */
  private long                              m_lSyncStart              = 0L;
  /**
   * When true, every record is read and sent regardless of the last sync time, and each one goes
   * out with Deleted set to 0.
   */
  private boolean                           m_bRereadHH               = false;
  /**
   * Wireless id to local autoid, per type. Kept current as records are added or matched to
   * duplicates.
   */
  private Hashtable<String, Long>           m_mapWirelessToAutoidM    = null;
  private Hashtable<String, Long>           m_mapWirelessToAutoidH    = null;
  private Hashtable<String, Long>           m_mapWirelessToAutoidY    = null;

  /**
   * Open cursors that the getNext methods walk one record per call. They stay open between calls.
   */
  private Cursor                            m_cursorRecordsA          = null;
  private Cursor                            m_cursorRecordsD          = null;
  private Cursor                            m_cursorRecordsT          = null;
  private Cursor                            m_cursorDeletedA          = null;
  private Cursor                            m_cursorDeletedD          = null;
  private Cursor                            m_cursorDeletedT          = null;
  private Cursor                            m_cursorDeletedM          = null;
  private Cursor                            m_cursorDeletedH          = null;
  private Cursor                            m_cursorDeletedY          = null;
  
  /**
   * Updates a memo record if it is found, otherwise adds a new record.
   * @param autoid    autoid of the record to update, 0 to look for a duplicate or add
   * @param sWireless wireless id
   * @param objJson   full JSON object of the record
   * @return autoid of the record, negative if adding failed
   */
  private long updateMemo(long autoid, String sWireless, JSONObject objJson)
  {
    ContentValues                  values    = new ContentValues();
    String                         sValue    = "";
    Map.Entry<String, Short>       entry     = null;
    String                         sKey      = null;
    short                          nField    = 0;
    String                         sCategory = "";
    String                         sColors   = null;
    
    // Every mapped key is written. A key absent from the JSON stores an empty string, so the field
    // is cleared locally rather than left as it was.
    for (Iterator<Map.Entry<String, Short>> iter = m_sMapM.entrySet().iterator(); iter.hasNext(); )
    {
      try
      {
        entry  = (Map.Entry<String, Short>)iter.next();
        sKey   = (String)(entry.getKey())  ;
        nField = (Short)(entry.getValue()) ;
          
        if (objJson.has(sKey)) sValue = objJson.getString(sKey);
        else                   sValue = "";
 
        // The category is not written as a column here. It is split into clxcategory and
        // multiCategory below.
        if (nField == 4) // category field
        {
          // Categories arrive tab-separated and are joined with ';' to match the separator used
          // below. For example, "Work\tHome" becomes "Work;Home", with first category "Work".
          sCategory = sValue.replace('\t', ';');
          
          sColors = jsonGetString(objJson, "CategoryColors");
        } //if nField == category
        else 
        { 
          values.put(CL_Tables.Memos.MEMOS_FIELDS_ALL[nField], sValue);
        }
      } //try
      catch (JSONException je)
      {
        // A bad value drops only this field; the remaining fields are still stored.
        je.printStackTrace();
      }
    } //for iter
    
    // Store the first category and the full list, then update the categories table
    String sFirstCategory = CL_Tables.Categories.getFirstCategory(sCategory, ";");
    values.put("clxcategory",   sFirstCategory);
    values.put("multiCategory", CL_Tables.Categories.getNormalizedCategoryList(sCategory));
    // 4 is the memo table number, the same one getDeleted and clearDeleted use for memos.
    if ((sCategory != null) && (sCategory.length() > 0)) addOrUpdateCategories(sCategory, sColors, 4);

    
    if (sWireless != null) values.put("wirelessID", sWireless);
    values.put("modifiedHH", m_lSyncStart);
    
    values.put("sortTime",   m_lSyncStart);

    if (App.DB != null)
    {
      String sSubject = values.getAsString("subject");
      
      // With no known autoid, an existing memo with matching content is reused rather than adding
      // a second copy.
      if (autoid == 0)
      {
        long                       lIds[]     = App.DB.findDuplicateMemos(values);
        
        if ((lIds != null) && (lIds.length > 0))
          {
              Cursor             cRecord = null;
              // Only the first duplicate is taken; any others stay as they are.
              autoid = lIds[0];
              String             sRecord = null;
              
              cRecord = App.DB.getMemo(autoid);
              if (cRecord != null)
              {
                if (cRecord.moveToFirst()) 
                {
                  // Map the new wireless id to the duplicate found instead of its old one
                  sRecord = cRecord.getString(6);
                  m_mapWirelessToAutoidM.remove(sRecord);
                  m_mapWirelessToAutoidM.put   (sWireless, autoid);
                } //if cursor.moveToFirst
                cRecord.close();
              } //if (cursor != null)
          } //if lIds
      } //if update
      
      // A nonzero autoid here came either from the caller or from the duplicate search.
      if (autoid != 0) 
      {
        Log.d("CloudSync", "updateMemo(" + sWireless + ") updating " + sSubject);
        if (App.DB.updateMemo(autoid, values) < 0)
          Log.d("CloudSync", "WARNING!! update FAILED!");
      }
      else
      {
        Log.d("CloudSync", "updateMemo(" + sWireless + ") adding " + sSubject);
        autoid = App.DB.insertMemo(values);
        if (autoid < 0)
          Log.d("CloudSync", "WARNING!! add FAILED!!");
        else {
          if (m_mapWirelessToAutoidM != null) m_mapWirelessToAutoidM.put(sWireless, autoid);
        }
      }

      // Mark the record as synced, also when the update failed
      if (autoid >= 0) 
      {
        // getNextDelete skips autoids in this map, so a memo just written from the cloud is not
        // reported as deleted.
        m_mapSyncedAutoidM.put(autoid, true);
      }
    } //if App.DB != null
    
    Log.d("CloudSync", "UpdateMemo() returning " + autoid);
    // When App.DB is null nothing is stored, and the autoid passed in comes back unchanged.
    return autoid;
  } //updateMemo()
  
  /**
   * Updates a history record if it is found, otherwise adds a new record.
   * @param autoid    autoid of the record to update, 0 to look for a duplicate or add
   * @param sWireless wireless id
   * @param objJson   full JSON object of the record
   * @return autoid of the record, negative if adding failed
   */
  private long updateHistory(long autoid, String sWireless, JSONObject objJson)
  {
    ContentValues                  values    = new ContentValues();
    String                         sValue    = "";
    Map.Entry<String, Short>       entry     = null;
    String                         sKey      = null;
    short                          nField    = 0;
    long                           lValue    = 0;
    String                         sCategory = "";
    String                         sColors   = null;
    
    for (Iterator<Map.Entry<String, Short>> iter = m_sMapH.entrySet().iterator(); iter.hasNext(); )
    {
      try
      {
        entry  = (Map.Entry<String, Short>)iter.next();
        sKey   = (String)(entry.getKey())  ;
        nField = (Short)(entry.getValue()) ;
          
        if (objJson.has(sKey)) sValue = objJson.getString(sKey);
        else                   sValue = "";
 
        // Field 3 is the history category (memos use 4).
        if (nField == 3) // category field
        {
          sCategory = sValue.replace('\t', ';');
          
          sColors = jsonGetString(objJson, "CategoryColors");
        } //if nField == category
        else if (nField == 6) // start date/time field
        {
          // The start time is stored as the number from StringToDate, not as the text received.
          lValue = StringToDate(sValue, true);
          values.put(History.FIELDS_ALL[nField], lValue);            
        }
        else if (nField == 13) // We need to convert from phone/email to a contactId
        {
          String sPhones = jsonGetString(objJson, "Phones");
          String sEmails = jsonGetString(objJson, "Emails");
          
          if ((sValue != null) || (sPhones != null) || (sEmails != null))
          {
            ClSqlDatabase.LinkingInfo linkingInfo = App.DB.findLinkingInfo(sValue, sPhones, sEmails, "\t");
            if (linkingInfo != null)
            {
              values.put("contactIds", linkingInfo.m_sMultipleContactIds);
              values.put("contactNames", linkingInfo.m_sMultipleContactNames);
              // Records the linked contacts as changed. A record with no match leaves contactIds
              // and contactNames unset.
              addChangedLinkedContactIds(linkingInfo.m_sMultipleContactIds);
            }
          } //if any linking info
        } 
        else 
        { 
          values.put(History.FIELDS_ALL[nField], sValue);            
        }
      } //try
      catch (JSONException je)
      {
        je.printStackTrace();
      }
    } //for iter
    
    // Store the first category and the full list, then update the categories table
    String sFirstCategory = CL_Tables.Categories.getFirstCategory(sCategory, ";");
    values.put("category",      sFirstCategory);
    values.put("multiCategory", CL_Tables.Categories.getNormalizedCategoryList(sCategory));
    // 7 is the history table number, as in getDeleted and clearDeleted.
    if ((sCategory != null) && (sCategory.length() > 0)) addOrUpdateCategories(sCategory, sColors, 7);
    
    if (sWireless != null) values.put("wirelessID", sWireless);
    values.put("modifiedHH", m_lSyncStart);

    // Does the record exist    
    if (App.DB != null)
    {
      String sSubject = values.getAsString("subject");
      
      if (autoid == 0)
      {
        long                           lIds[]  = History.findDuplicates(values);
        
        if ((lIds != null) && (lIds.length > 0))
          {
              Cursor             cRecord = null;
              autoid = lIds[0];
              String             sRecord = null;
              
              cRecord = History.getRecord(autoid);
              if (cRecord != null)
              {
                if (cRecord.moveToFirst()) 
                {
                  // Map the new wireless id to the duplicate found instead of its old one
                  sRecord = cRecord.getString(1);
                  m_mapWirelessToAutoidH.remove(sRecord);
                  m_mapWirelessToAutoidH.put   (sWireless, autoid);
                } //if cursor.moveToFirst
                cRecord.close();
              } //if (cursor != null)
          } //if lIds
      } //if update
      
      if (autoid != 0) 
      {
        Log.d("CloudSync", "History.update(" + sWireless + ") updating " + sSubject);
        if (History.update(autoid, values) < 0)
          Log.d("CloudSync", "WARNING!! update FAILED!");
      }
      else
      {
        Log.d("CloudSync", "History.insert(" + sWireless + ") adding " + sSubject);
        autoid = History.insert(values);
        if (autoid < 0)
          Log.d("CloudSync", "WARNING!! add FAILED!!");
        else
        {
          if (m_mapWirelessToAutoidH != null) m_mapWirelessToAutoidH.put(sWireless, autoid);
        }
      }

      // Mark the record as synced, also when the update failed
      if (autoid >= 0) 
      {
        m_mapSyncedAutoidH.put(autoid, true);
      }
    } //if App.DB != null

    return autoid;
  } //updateHistory()
  
  
  /**
   * Updates a categories record if it is found, otherwise adds a new record.
   * @param autoid    autoid of the record to update, 0 to look for a duplicate or add
   * @param sWireless wireless id
   * @param objJson   full JSON object of the record
   * @return autoid of the record, negative if adding failed
   */
  private long updateCategory(long autoid, String sWireless, JSONObject objJson)
  {
    ContentValues                  values    = new ContentValues();
    String                         sValue    = "";
    Map.Entry<String, Short>       entry     = null;
    String                         sKey      = null;
    short                          nField    = 0;
    int                            nColorIndex = -1;
    String                         sColor    = null;
    
    for (Iterator<Map.Entry<String, Short>> iter = m_sMapY.entrySet().iterator(); iter.hasNext(); )
    {
      try
      {
        entry  = (Map.Entry<String, Short>)iter.next();
        sKey   = (String)(entry.getKey())  ;
        nField = (Short)(entry.getValue()) ;
          
        if (objJson.has(sKey)) sValue = objJson.getString(sKey);
        else                   sValue = "";
 
        // If a color by index is assigned prefer that over the color code
        if (values.containsKey("colorIndex")) 
        {
          nColorIndex = values.getAsInteger("colorIndex"); 
        }
        else if (values.containsKey("colorIndex"))
        {
          sColor = values.getAsString("color");
        }
 
        // Every mapped field is stored as the raw string received.
        values.put(CL_Tables.Categories.CATEGORIES_FIELDS_ALL[nField], sValue);
      } //try
      catch (JSONException je)
      {
        je.printStackTrace();
      }
    } //for iter
    
    // An explicit color wins. Empty, "-1" or "0" count as no color, and then the color is taken
    // from the index.
    if ((nColorIndex >= 0) &&
        ((sColor == null) || (sColor.length() == 0) || sColor.equals("-1") || sColor.equals("0")))
    {
      // An index past the end of COLORS leaves the color as received.
      if ((nColorIndex >= 0) && (nColorIndex < CL_Tables.Categories.COLORS.length))
      {
        values.put("color", CL_Tables.Categories.AndroidToColor(CL_Tables.Categories.COLORS[nColorIndex]));      
      }
    }
    else if ((nColorIndex <= 0) &&
        ((sColor == null) || (sColor.length() == 0) || sColor.equals("-1") || sColor.equals("0")))
    {
      nColorIndex = CL_Tables.Categories.getRandomColorIndex();
      values.put("colorIndex", nColorIndex );
      values.put("color", CL_Tables.Categories.AndroidToColor(CL_Tables.Categories.COLORS[nColorIndex]));
    }

    // Categories with no isExpense value default to 1.
    if (!values.containsKey("isExpense") ) 
    {
      values.put("isExpense", 1);
    } 
    
    if (sWireless != null) values.put("wirelessID", sWireless);
    values.put("modifiedHH", m_lSyncStart);

    if (App.DB != null)
    {
      // Only used for the log lines below.
      String sCategory = values.getAsString("clxcategory");
      
      if (autoid == 0)
      {
        long[]                      lIds           = App.DB.findDuplicateCategories(values);
        
        if ((lIds != null) && (lIds.length > 0))
          {
              Cursor             cRecord = null;
              autoid = lIds[0];
              String             sRecord = null;
              
              cRecord = App.DB.getCategory(autoid);
              if (cRecord != null)
              {
                if (cRecord.moveToFirst()) 
                {
                  // Map the new wireless id to the duplicate found instead of its old one
                  sRecord = cRecord.getString(18);
                  m_mapWirelessToAutoidY.remove(sRecord);
                  m_mapWirelessToAutoidY.put   (sWireless, autoid);
                } //if cursor.moveToFirst
                cRecord.close();
              } //if (cursor != null)
          } //if lIds
      } //if update
      
      if (autoid != 0) 
      {
        Log.d("CloudSync", "Category.update(" + sWireless + ") updating " + sCategory);
        if (App.DB.updateCategory(autoid, values) < 0)
          Log.d("CloudSync", "WARNING!! update FAILED!");
      }
      else
      {
        Log.d("CloudSync", "Category.insert(" + sWireless + ") adding " + sCategory);
        // updateCategory with autoid 0 adds the record and returns its new autoid, or a negative
        // value on failure.
        autoid = App.DB.updateCategory(0, values);
        if (autoid < 0)
          Log.d("CloudSync", "WARNING!! add FAILED!!");
        else 
        {
          if (m_mapWirelessToAutoidY != null) m_mapWirelessToAutoidY.put(sWireless, autoid);
        }
      }
      
      // Mark the record as synced, also when the update failed
      if (autoid >= 0) 
      {
        m_mapSyncedAutoidY.put(autoid, true);
      }
    } //if App.DB != null

    return autoid;
  } //updateCategory()
  
  
  /**
   * Builds a hash-map, the primary key is the wireless id, the
   * value is the autoid for this record.
   *  
   * @param nType record type ('A', 'D', 'H', 'M', 'T' or 'Y')
   * @return map of wireless id to autoid
   */
  private Hashtable<String, Long> buildWirelessIdMap(int nType)
  {
    String                         sField    = null;
    Hashtable<String, Long>        mapIds    = new Hashtable<String, Long>();
    Cursor                         cursor    = null;
    String[]                       fields    = null;
    
    // Read in all the records into a cursor
    if (App.DB != null)
    {
      // An unknown type leaves the cursor null, and the result is an empty map, not null.
      switch (nType)
      {
        case 65: // 'A' contacts
          sField = "_id";
          fields    = new String[] {sField, "wirelessID"};
          cursor = App.DB.getContacts(fields, null, null);
          break;
          
        case 68: // 'D' events
          sField = "_id";
          fields    = new String[] {sField, "wirelessID"};
          cursor = App.DB.getEvents(fields, null, null, null);
          break;
          
        case 84: // 'T' tasks
          sField = "_id";
          fields    = new String[] {sField, "wirelessID"};
          cursor = App.DB.getTasks(fields, null, null, null);
          break;
          
          case 77: // 'M' memos
            sField = "_id";
            fields    = new String[] {sField, "wirelessID"};
            cursor = App.DB.getMemos(fields, null, null, null);
            break;
            
          case 72: // 'H' history
            sField = "_id";
            fields    = new String[] {sField, "wirelessID"};
            cursor = History.getHistory(fields, null, null, null);
            break;

        case 89: // 'Y' categories
          sField = "_id";
          fields    = new String[] {sField, "wirelessID"};
          cursor = App.DB.getCategoryCursor();
          break;

        default:
          sField = null;
          fields = null;
          cursor = null;
          break;
      } //switch nType
      
      if (cursor != null)
      {
        for (boolean bNext = cursor.moveToFirst(); bNext; bNext=cursor.moveToNext())
        {
          // Column 0 must be the autoid and column 1 the wireless id. Hashtable rejects a null
          // wireless id with a NullPointerException.
          long               nAutoid  = cursor.getLong  (0        );
          String             wirelessID = cursor.getString(1        );
                    
          // If two rows share a wireless id, the later row in cursor order wins.
          mapIds.put(wirelessID, nAutoid);
        } //for bNext
        
        cursor.close();
      } //if cursor != null
    } //if DB != null

    return mapIds;
  } //buildWirelessIdMap() 
  
  /**
   * Builds a reverse hash-map, the value is the wireless id, the
   * primary key is the autoid for this record.
   *  
   * @param mapOriginal map of wireless id to autoid
   * @return map of autoid to wireless id, null if mapOriginal is null
   */
  private Hashtable<Long, String> buildWirelessIdMapReverse(Hashtable<String, Long> mapOriginal)
  {
    Hashtable<Long, String>        mapIds    = null;
    String                         sKey      = null;
    Set<String>                    sKeys     = null;
    long                           lValue    = 0;
    
    if (mapOriginal == null) return null; 
    else mapIds    = new Hashtable<Long, String>();
    
    // Swap keys and values
    if (mapOriginal != null)
    {
      sKeys = mapOriginal.keySet();
    
      Iterator<String> it = sKeys.iterator();
      while (it.hasNext())
      {
        sKey    = it.next();      
        lValue  = mapOriginal.get(sKey);
        // An autoid shared by several wireless ids keeps only one of them: whichever the Hashtable
        // iterates last.
        mapIds.put(lValue, sKey );
      }
    } //if mapOriginal != null

    return mapIds;
  } //buildWirelessIdMapReverse() 
  
  
  /**
   * Gets the next item that needs to be synced up with the cloud service.
   * 
   * @param    nType  type of record to get ('A', 'D', 'H', 'M', 'T' or 'Y')
   * @param    bFirst true if this is the first one
   * @return   JSON object of the item or null if we are finished
   */
  private JSONObject getNextRecord(int nType, boolean bFirst)
  {
    JSONObject                obj  = null;
    
    try
    {
      switch (nType)
      {
        case 65: // 'A' contacts
          obj = getNextContact(bFirst);              
          break;
          
        case 68: // 'D' events
          obj = getNextEvent(bFirst);              
          break;
  
        case 84: // 'T' tasks
          obj = getNextTask(bFirst);              
          break;
          
          case 77: // 'M' memos
            obj = getNextMemo(bFirst);              
            break;
            
          case 72: // 'H' history
            obj = getNextHistory(bFirst);              
            break;

        case 89: // 'Y' categories
          obj = getNextCategory(bFirst);              
          break;
      } //switch nType
      
      if ((obj != null) && m_bRereadHH)
      {
        // When rereading all records, none of them is sent as deleted
        obj.put("Deleted", 0);
      }
    } //try
    catch (Exception e)
    {
      // Any failure is logged and returns null, the same value that marks the end of the records.
      Log.e("CloudSync", "getNextRecord()", e);
    }

    return obj;
  } //getNextRecord()
  
  /**
   * Gets the next deleted item that needs to be synced up with the cloud service.
   * 
   * @param    nType  type of record to get ('A', 'D', 'H', 'M', 'T' or 'Y')
   * @param    bFirst true if this is the first one
   * @return   JSON object of the item or null if we are finished
   */
  private JSONObject getNextDelete(int nType, boolean bFirst)
  {
    JSONObject                obj  = null;
    
    // The first time we need to query for all records that have been deleted
    if (bFirst)
    {
      // Table numbers 1, 2, 3, 4, 7 and 8 go with m_lastSyncTime slots 0 to 5. The call with
      // bFirst true must come first for a type, because only that call opens the cursor later
      // calls move on.
      switch (nType)
      {
        case 65: // 'A' contacts
          m_cursorDeletedA = App.DB.getDeleted (1, m_lastSyncTime[0], true);
          break;
          
        case 68: // 'D' events
          m_cursorDeletedD = App.DB.getDeleted (2, m_lastSyncTime[1], true);
          break;
  
        case 84: // 'T' tasks
          m_cursorDeletedT = App.DB.getDeleted (3, m_lastSyncTime[2], true);
          break;
          
          case 77: // 'M' memos
            m_cursorDeletedM = App.DB.getDeleted (4, m_lastSyncTime[3], true);
            break;
          case 72: // 'H' history
            m_cursorDeletedH = App.DB.getDeleted (7, m_lastSyncTime[4], true);
            break;

        case 89: // 'Y' categories
          m_cursorDeletedY = App.DB.getDeleted (8, m_lastSyncTime[5], true);
          break;
      } //switch
    } //if bFirst
    
    Cursor                 cursor    = null;
    Hashtable<Long,Boolean> mapSynced = null;
    boolean                        bNext     = true;
    
    // Figure out which cursor and map we should use
    switch (nType)
    {
      case 65:
        cursor = m_cursorDeletedA;
        mapSynced = m_mapSyncedAutoidA;
        break;
        
      case 68:
        cursor = m_cursorDeletedD;
        mapSynced = m_mapSyncedAutoidD;
        break;

      case 84:
        cursor = m_cursorDeletedT;
        mapSynced = m_mapSyncedAutoidT;
        break;
        
        case 77:
          cursor = m_cursorDeletedM;
          mapSynced = m_mapSyncedAutoidM;
          break;
          
        case 72:
          cursor = m_cursorDeletedH;
          mapSynced = m_mapSyncedAutoidH;
          break;

        case 89:
          cursor = m_cursorDeletedY;
          mapSynced = m_mapSyncedAutoidY;
          break;
    } //switch
    
    if (bFirst) bNext = cursor.moveToFirst();
    else        bNext = cursor.moveToNext();
    
    while (bNext)
    {
      // Column 3 of the deleted cursor is the autoid, and column 6 is the wireless id sent as
      // "Id".
      long               autoid     = cursor.getLong(3);
      // Check to see if this has been synced, if so move on
      if (mapSynced.containsKey(autoid) == false) break;
      bNext = cursor.moveToNext();
    } //while bNext
    
    // Only the wireless id goes up for a deletion. Tracking records are cleared only after the
    // cursor has run to its end, so a pass that stops earlier keeps them for the next sync.
    if (bNext)
    {
      try
      {
        obj = new JSONObject();
        obj.put("Id" , cursor.getString(6));
      }
      catch (JSONException je)
      {
        je.printStackTrace();
      }
    } //if bNext
    else
    {
      // No more deleted records, close the cursor
      cursor.close();
      
      // Get rid of all the tracking records for this table
      switch (nType)
      {
        case 65:
          m_cursorDeletedA = null;
          App.DB.clearDeleted(1, true);
          break;
          
        case 68:
          m_cursorDeletedD = null;
          App.DB.clearDeleted(2, true);
          break;
  
        case 84:
          m_cursorDeletedT = null;
          App.DB.clearDeleted(3, true);
          break;
          
          case 77:
            m_cursorDeletedM = null;
            App.DB.clearDeleted(4, true);
            break;
          case 72:
            m_cursorDeletedH = null;
            App.DB.clearDeleted(7, true);
            break;

        case 89:
          m_cursorDeletedY = null;
          App.DB.clearDeleted(8, true);
          break;
      } //switch
    } //if !bNext
    
    return obj;
  } //getNextDelete()
  
  /**
   * Gets the next contact item that needs to be synced up with the cloud service.
   * 
   * @param    bFirst true if this is the first one
   * @return   JSON object of the item or null if we are finished
   */
  private JSONObject getNextContact(boolean bFirst)
  {
    JSONObject                obj  = null;
    String[]                  whereA   = null; 
    String                    where    = null; 
    boolean                   bNext    = false; 
    
    if (bFirst)
    {
      // After an earlier sync, only contacts changed since then are read, oldest change first. A
      // reread, or a last time of 0, reads them all.
      if ((m_lastSyncTime[0] > 0) && (m_bRereadHH == false))
      {
        whereA    = new String[] {Long.toString(m_lastSyncTime[0])};
        where     = "modifiedHH>?";
      }
      
      m_cursorRecordsA = App.DB.getContacts(CL_Tables.ClxContacts.CONTACT_FIELDS_ALL, where, whereA, "modifiedHH", null);
      bNext = m_cursorRecordsA.moveToFirst();
    } //if bFirst
    else bNext = m_cursorRecordsA.moveToNext();
    
    // Progress display. 8, 9 and 10 identify contacts, events and tasks.
    if (m_cursorRecordsA != null) updateDisplay(8, m_cursorRecordsA.getPosition(), m_cursorRecordsA.getCount());
    
    while (bNext)
    {
      // Check to see if we have already synced this contact, if so move on
      long               autoid     = m_cursorRecordsA.getLong(0);
      
      if (m_mapSyncedAutoidA.containsKey(Long.valueOf(autoid)) == false) break;
      bNext = m_cursorRecordsA.moveToNext();
    } //while bNext
    
    // getContact converts the cursor's current row.
    if (bNext) obj = getContact(m_cursorRecordsA);
    
    return obj;
  } //getNextContact()
  
  /**
   * Grabs the next event in the database.
   * 
   * @param    bFirst true if this is the first one
   * @return   JSON object of the item or null if we are finished
   */
  private JSONObject getNextEvent(boolean bFirst)
  {
    JSONObject                obj  = null;
    String[]                  whereA   = null; 
    String                    where    = null; 
    boolean                   bNext    = false; 
    
    if (bFirst)
    {
      // Same last-sync filter as contacts, using slot 1.
      if ((m_lastSyncTime[1] > 0) && (m_bRereadHH == false))
      {
        whereA    = new String[] {Long.toString(m_lastSyncTime[1])};
        where     = "modifiedHH>?";
      }
      
      m_cursorRecordsD = App.DB.getEvents(CL_Tables.Events.EVENTS_FIELDS_ALL, where, whereA, "modifiedHH", null);
      bNext = m_cursorRecordsD.moveToFirst();
    } //if bFirst
    else bNext = m_cursorRecordsD.moveToNext();
    
    if (m_cursorRecordsD != null) updateDisplay(9, m_cursorRecordsD.getPosition(), m_cursorRecordsD.getCount());

    while (bNext)
    {
      // Check to see if we have already synced this event, if so move on
      long                    autoid     = m_cursorRecordsD.getLong(0);
      
      if (m_mapSyncedAutoidD.containsKey(Long.valueOf(autoid)) == false) break;
      bNext = m_cursorRecordsD.moveToNext();
    } //while bNext
    
    if (bNext) obj = getEvent(m_cursorRecordsD);
    
    return obj;
  } //getNextEvent()
  
  /**
   * Grabs the next task in the database.
   * 
   * @param    bFirst true if this is the first one
   * @return   JSON object of the item or null if we are finished
   */
  private JSONObject getNextTask(boolean bFirst)
  {
    JSONObject                obj  = null;
    String[]                  whereA   = null; 
    String                    where    = null; 
    boolean                   bNext    = false; 
    
    if (bFirst)
    {
      // Same last-sync filter as contacts, using slot 2.
      if ((m_lastSyncTime[2] > 0) && (m_bRereadHH == false))
      {
        whereA    = new String[] {Long.toString(m_lastSyncTime[2])};
        where     = "modifiedHH>?";
      }
      
      m_cursorRecordsT = App.DB.getTasks(CL_Tables.Tasks.TASKS_FIELDS_ALL, where, whereA, "modifiedHH", (String) null);
      bNext = m_cursorRecordsT.moveToFirst();
    } //if bFirst
    else bNext = m_cursorRecordsT.moveToNext();
    
    if (m_cursorRecordsT != null) updateDisplay(10, m_cursorRecordsT.getPosition(), m_cursorRecordsT.getCount());

    while (bNext)
    {
      // Check to see if we have already synced this task, if so move on
      long               autoid     = m_cursorRecordsT.getLong(0);
      if (m_mapSyncedAutoidT.containsKey(Long.valueOf(autoid)) == false) break;
      bNext = m_cursorRecordsT.moveToNext();
    } //while bNext
    
    if (bNext) obj = getTask(m_cursorRecordsT);
    
    return obj;
  } //getNextTask()

} //class CloudSync
