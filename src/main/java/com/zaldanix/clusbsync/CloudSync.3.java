package com.zaldanix.clusbsync;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudSync 
{
  private static final int m_iTypes[];
  private static final String m_sTables[];

  private int                   m_iCurrentType;
  private String      m_sURL                    = null;
  private String      m_sSession                = null;
  /**
   * One entry per record type, in the same order as m_iTypes. By default every type is sent.
   */
  private int[]       m_iSync                   = {1, 1, 1, 1, 1, 1};
  /**
   * The auto ids handled by an incoming change, kept per type. Deletes from the cloud are added
   * here as well.
   */
  private Hashtable<Long, Boolean> m_mapSyncedAutoidA = null;
  private Hashtable<Long, Boolean> m_mapSyncedAutoidD = null;
  private Hashtable<Long, Boolean> m_mapSyncedAutoidT = null;
  private Hashtable<Long, Boolean> m_mapSyncedAutoidM = null;
  private Hashtable<Long, Boolean> m_mapSyncedAutoidH = null;
  private Hashtable<Long, Boolean> m_mapSyncedAutoidY = null;
  private ArrayList<String> m_listPictures     = null;
  private boolean m_bCancel                    = false;
  private boolean m_bSyncToAndroidContact      = false;
  private boolean m_bSyncToAndroidCalendar     = false;
  private ContactsSyncInterface m_cContactsSync      = null;
  private CalendarSync          m_cCalendarSync      = null;
  /**
   * The cloud id to auto id maps, stay null until the first lookup for their type.
   */
  private Hashtable<String, Long> m_mapWirelessToAutoidA = null;
  private Hashtable<String, Long> m_mapWirelessToAutoidD = null;
  private Hashtable<String, Long> m_mapWirelessToAutoidT = null;
  private Hashtable<String, Long> m_mapWirelessToAutoidM = null;
  private Hashtable<String, Long> m_mapWirelessToAutoidH = null;
  private Hashtable<String, Long> m_mapWirelessToAutoidY = null;
  /**
   * Built from the matching forward map on the first auto id to cloud id lookup.
   */
  private Hashtable<Long, String> m_mapWirelessToAutoidReverseA = null;
  private Hashtable<Long, String> m_mapWirelessToAutoidReverseD = null;
  private Hashtable<Long, String> m_mapWirelessToAutoidReverseT = null;
  private Hashtable<Long, String> m_mapWirelessToAutoidReverseM = null;
  private Hashtable<Long, String> m_mapWirelessToAutoidReverseH = null;
  private Hashtable<Long, String> m_mapWirelessToAutoidReverseY = null;
  private boolean               m_bDeviceChanged     = false;
  private boolean               m_bSyncAttachments   = false;
  
  /**
   * Sends one batch for a single table to update.php. A JSONException is logged and not rethrown,
   * so the caller carries on with its next batch.
   */
  private void sendUpdates(String sTable, JSONArray aUpdates, JSONArray aDeletes)
  {
    String      sUrl    = m_sURL + "update.php";
    JSONObject  oData   = new JSONObject();
    JSONObject  oResult = null;
    
    try 
    {
      if (aUpdates.length()>0)
        oData.put("Inserts", aUpdates);
      if (aDeletes.length()>0)
        oData.put("Deletes", aDeletes);
      
      // Session and Table are added only after this check, so the check counts real changes only.
      // Two empty arrays send no request at all.
      if (oData.length()>0)
      {
        Log.d("CloudSync", "sendUpdates() " + aUpdates.length() + " updates " + aDeletes.length() + " deletes");
        
        oData.put("Session", m_sSession);
        oData.put("Table", sTable);
        
        oResult = getInetJson(sUrl, oData);
        Log.d("CloudSync", "update.php result = " + oResult.toString());
      }
    } 
    catch (JSONException e) 
    {
      Log.d("CloudSync", "sendUpdates() " + e);
    }
  }
  
  /** Send pictures to the server
   */
  private void sendPictures()
  {
    Log.d("CloudSync", "sendPictures() START");

    String      sUrl    = m_sURL + "update_photo.php";
    String      sAutoId = null;
    String      sFile   = null;
    String[]    saTemp  = null;
    JSONObject  oData   = null;
    byte[]      aData   = null;

    for (int i=0; i<m_listPictures.size(); i++)
    {
      // Each entry must hold the auto id and the file name separated by a tab. An entry without a
      // tab throws here, which skips every remaining picture and ends processChangesFromHH through
      // its catch.
      saTemp      = m_listPictures.get(i).split("\t");
      sAutoId     = saTemp[0];
      
      // The stored name is resolved to a path in the picture storage location. Files that cannot
      // be read are logged and skipped, so the remaining pictures are still sent.
      sFile       = App.getStorageLocationPictures(getContext(), saTemp[1]);
      aData       = Utility.fileToBinary(sFile);
      
      if (aData!=null)
      {
        Log.d("CloudSync", "Sending picture of size " + aData.length);
        
        oData = new JSONObject();

        try 
        {
          oData.put("Session", m_sSession);
          oData.put("Id", sAutoId);

          // Multipart form body built by hand: JSON part, then the JPEG part
          String sJsonHeader = "";
          // Each part opens with "--" plus the boundary declared in the Content-Type below, so
          // these lines carry two more dashes than that boundary. The footer adds "--" at the end
          // to close the body, as multipart/form-data requires.
          sJsonHeader += "-----------------------------7d81b516112482\r\n";
          sJsonHeader += "Content-Disposition: form-data; name=\"json\"\r\n\r\n";
          sJsonHeader += oData.toString() + "\r\n";
          
          String sPictureHeader = "";
          sPictureHeader += "-----------------------------7d81b516112482\r\n";
          sPictureHeader += "Content-Disposition: form-data; name=\"photo\"; filename=\"picture\"\r\n";
          sPictureHeader += "Content-Type: image/jpeg\r\n\r\n";
          
          String sFooter = "\r\n-----------------------------7d81b516112482--";

          // The buffer size is the sum of the four parts, and each arraycopy offset is the running
          // total of the parts before it. For example, a 60-char JSON part, an 80-char picture
          // header, 5000 picture bytes and a 33-char footer give 5173 bytes, with the picture
          // starting at offset 140.
          byte aCombined[] = new byte[sJsonHeader.length() + sPictureHeader.length() + aData.length + sFooter.length()];
          System.arraycopy(sJsonHeader.getBytes(), 0, aCombined, 0, sJsonHeader.length());
          System.arraycopy(sPictureHeader.getBytes(), 0, aCombined, sJsonHeader.length(), sPictureHeader.length());
          System.arraycopy(aData, 0, aCombined, sJsonHeader.length() + sPictureHeader.length(), aData.length);
          System.arraycopy(sFooter.getBytes(), 0, aCombined, sJsonHeader.length() + sPictureHeader.length() + aData.length, sFooter.length());
          
          getInetData(sUrl, aCombined, "multipart/form-data; boundary=---------------------------7d81b516112482");
        } 
        catch (JSONException e) 
        {
          e.printStackTrace();
        }
      }
      else
        Log.d("CloudSync", "Failed to load picture file " + sFile);
    }
    
    Log.d("CloudSync", "sendPictures() END");
  }
  
  
  
  /** Processes records with a local delete flag set or records with a modified date greater than
   *  the last sync date and sends the changes up to the website.
   */
  private void processChangesFromHH()
  {
    Log.d("CloudSync", "processChangesFromHH() START");
    
    try
    {
      if (m_bCancel)
      {
        Log.d("CloudSync", "ProcessChangesFromHH() returning early - m_bCancel = true");
        return;
      }

      // Attachment changes are brought into the change tables first, before any type's records are
      // read below.
      if (m_bSyncAttachments)
      {
        App.DB.updateAttachmentChangesInTable();
      }
      
      JSONObject  oUpdate = null;
      JSONArray   aUpdates  = null;
      JSONArray   aDeletes  = null;
      int         iCount    = 0;

      for (int i=0; i<m_iTypes.length; i++)
      {
        // m_iSync, m_iTypes and m_sTables are indexed in step. A value of 1 or 3 sends local
        // changes for that type; any other value skips it.
        if (m_iSync[i] == 1 || m_iSync[i] == 3)
        {
          m_iCurrentType = m_iTypes[i];

          switch (m_iTypes[i])
          {
          case 'A':      Log.d("CloudSync", "------- Sending Contact Changes -------");  updateDisplay(8, 0, 0); break;
          case 'D':      Log.d("CloudSync", "------- Sending Event Changes ---------");  updateDisplay(9, 0, 0); break;
          case 'T':      Log.d("CloudSync", "------- Sending ToDo Changes ----------");  updateDisplay(10, 0, 0); break;
          case 'M':      Log.d("CloudSync", "------- Sending Memo Changes ----------");  updateDisplay(11, 0, 0); break;
          case 'H':      Log.d("CloudSync", "------- Sending History Changes -------");  updateDisplay(12, 0, 0); break;
          case 'Y':      Log.d("CloudSync", "------- Sending Category Changes -------"); updateDisplay(13, 0, 0); break;
          }

          // Both arrays start empty for each type, so one request never mixes tables.
          aDeletes  = new JSONArray();
          aUpdates  = new JSONArray();
          oUpdate   = getNextRecord(m_iTypes[i], true);
          iCount    = 0;
          
          // First process updates
          while (oUpdate!=null)
          {
            // Set whenever at least one local change or delete is found for any type.
            m_bDeviceChanged = true;

            iCount++;
            aUpdates.put(oUpdate);
            
            // A cancel ends only this loop. The record just added stays in the batch and is still
            // sent with the final send below.
            if (m_bCancel)
            {
              Log.d("CloudSync", "ProcessChangesFromHH() returning early - m_bCancel = true");
              break;
            }
            
            // Send in batches of 100 records
            if (aUpdates.length()>=100)
            {
              sendUpdates(m_sTables[i], aUpdates, aDeletes);
              if (m_bSyncAttachments)
                updateCloudAttachments(m_sTables[i], aUpdates);
              aUpdates  = new JSONArray();
            }
            
            oUpdate = getNextRecord(m_iTypes[i], false);
          }
          Log.d("CloudSync", "Finished processing " + iCount + " records");
          
          // Next process deletes
          oUpdate = getNextDelete(m_iTypes[i], true);
          iCount  = 0;
          while (oUpdate!=null)
          {
            m_bDeviceChanged = true;

            // Send in batches of 100 records
            if (aUpdates.length()+aDeletes.length()>=100)
            {
              sendUpdates(m_sTables[i], aUpdates, aDeletes);
              if (m_bSyncAttachments)
                updateCloudAttachments(m_sTables[i], aUpdates);
              aUpdates  = new JSONArray();
              aDeletes  = new JSONArray();
            }

            iCount++;
            aDeletes.put(oUpdate);
            
            if (m_bCancel)
            {
              Log.d("CloudSync", "ProcessChangesFromHH() returning early - m_bCancel = true");
              break;
            }
            oUpdate = getNextDelete(m_iTypes[i], false);
          }
          Log.d("CloudSync", "Finished processing " + iCount + " deletes");
          
          // Send final set of updates and deletes
          sendUpdates(m_sTables[i], aUpdates, aDeletes);
          
          // Update attachments
          if (m_bSyncAttachments)
          {
            updateCloudAttachments(m_sTables[i], aUpdates);
          }
          
          // Send pictures after syncing contacts 
          if (i==0 && m_listPictures.size()>0)
            sendPictures();
        }
        else
        {
          Log.d("CloudSync", "Skipping conduit " + (char)m_iTypes[i] + ", not enabled for sync");
        }
      }
    }
    catch (Exception e)
    {
      Log.e("CloudSync", "processChangesFromHH()", e);
    }
    
    Log.d("CloudSync", "processChangesFromHH() END");
  }
  
  /** Processes the array of updates in the supplied JSON object
   */
  private void processUpdateBatch(JSONArray aUpdates, int iDisplayType, int iPercent)
  {
    JSONObject  oUpdate = null;
    
    try
    {
      // Cancel is checked before each record, so a cancel stops the batch between records and
      // never partway through one.
      for (int i=0; i<aUpdates.length() && !m_bCancel; i++)
      {
        oUpdate = aUpdates.getJSONObject(i);

        // Per-record progress only for a small single batch
        if (iPercent==0 && aUpdates.length()<100)
        {
          updateDisplay(iDisplayType, i, aUpdates.length());
        }
        else
        {
          updateDisplay(iDisplayType, iPercent, 5);
        }
        
        if (!updateRecord(oUpdate, m_iCurrentType))
        {
          break;
        }
      }
    }
    catch (Exception e)
    {
      Log.e("CloudSync", "DejaLinkSync.ProcessUpdatePacket()", e);
    }
    
    Log.d("CloudSync", "processUpdateBatch() END");
  }
  
  /** Updates a specific record type in the database.
   */
  private boolean updateRecord(JSONObject oUpdate, int iCLType)
  {
    long    lAutoId = 0;
    String  sPPPId  = null;
    
    try
    {
      // A missing "Id" or "Deleted" throws here. The exception is logged and the method still
      // returns true, so the batch moves on to the next record.
      sPPPId  = oUpdate.getString("Id");
      int _iDeleted = oUpdate.getInt("Deleted");
      // This is 0 when no local record is mapped to the cloud id. The update methods below receive
      // that 0, and a delete with 0 is skipped.
      lAutoId = getAutoIdFromPPPId(iCLType, sPPPId);
      
      // Deleted == 0 inserts or updates the record; any other value deletes it locally.
      if (_iDeleted==0)
      {
        switch (iCLType)
        {
        // The returned id replaces lAutoId, so the attachment handling below uses the id the
        // record has after the update.
        case 'A':      lAutoId = updateContact(lAutoId, sPPPId, oUpdate);   break;
        case 'D':      lAutoId = updateEvent(lAutoId, sPPPId, oUpdate);     break;
        case 'M':      lAutoId = updateMemo(lAutoId, sPPPId, oUpdate);      break;
        case 'T':      lAutoId = updateTask(lAutoId, sPPPId, oUpdate);      break;
        case 'H':      lAutoId = updateHistory(lAutoId, sPPPId, oUpdate);   break;
        case 'Y':      lAutoId = updateCategory(lAutoId, sPPPId, oUpdate);  break;
        }
        
        // Update attachments
        if (m_bSyncAttachments && isAttachmentsSupportedByType(iCLType) && oUpdate.has("Files"))
        {
          if (jsonGetInt(oUpdate, "Files", 0)==1)
          {
            // File exists, ask to download
            updateDJOAttachments(lAutoId, sPPPId, CL_Tables.clTypeToDJOType(iCLType));
          }
          else
          {
            // Delete attachment table entries
            deleteDJOAttachments(CL_Tables.clTypeToDJOType(iCLType), lAutoId);
          }
        }
      }
      else
      {
        if (lAutoId==0)
        {
          Log.d("CloudSync", "updateRecord() skipping delete since no auto id matches " + sPPPId);
        }
        else
        {
          Log.d("CloudSync", "updateRecord() delete(" + lAutoId + ", " + sPPPId + ")");
          
          // Record the linked contacts of the deleted record
          Cursor cur = null;
          switch (iCLType)
          {
          // The Android contact id is looked up before deleteContact removes the local row it is
          // read from.
          case 'A':                         if (m_bSyncToAndroidContact)
                                              m_cContactsSync.deleteRecord(App.DB.getContactAndroidId(lAutoId));
                                            else
                                              App.DB.createDeletedEntry(CL_Tables.ClxContacts.CONTENT_URI, lAutoId);
                                            
                                            App.DB.deleteContact(lAutoId);
                                            m_mapSyncedAutoidA.put(lAutoId, true);
                                                  
                                            break;

          // The linked contact ids are read before the record is deleted, while the row still
          // exists. The same holds for memos, tasks and history below.
          case 'D':                         cur = App.DB.getEvent(lAutoId);
                                            if (cur!=null)
                                            {
                                              if (cur.moveToFirst())
                                                addChangedLinkedContactIds(cur.getString(22));
                                              cur.close();
                                            }
                                            
                                            if (m_bSyncToAndroidCalendar)
                                              m_cCalendarSync.deleteRecord(App.DB.getEventAndroidId(lAutoId));
                                            else
                                              App.DB.createDeletedEntry(CL_Tables.Events.CONTENT_URI, lAutoId);

                                            App.DB.deleteEvent(lAutoId);
                                            // The alarm store may be absent, in which case only
                                            // the event itself is removed.
                                            if (App.AlarmDB!=null)
                                              App.AlarmDB.deleteEventAlarm(lAutoId);
                                            m_mapSyncedAutoidD.put(lAutoId, true);
                                            break;
          case 'M':                         cur = App.DB.getMemo(lAutoId);
                                            if (cur!=null)
                                            {
                                              if (cur.moveToFirst())
                                                addChangedLinkedContactIds(cur.getString(10));
                                              cur.close();
                                            }
                                            App.DB.deleteMemo(lAutoId);
                                            m_mapSyncedAutoidM.put(lAutoId, true);
                                            break;
          case 'T':                         cur = App.DB.getTask(lAutoId);
                                            if (cur!=null)
                                            {
                                              if (cur.moveToFirst())
                                                addChangedLinkedContactIds(cur.getString(15));
                                              cur.close();
                                            }
                                            // Tasks always get a deleted entry, while memos,
                                            // history and categories get none.
                                            App.DB.createDeletedEntry(CL_Tables.Tasks.CONTENT_URI, lAutoId);
                                            App.DB.deleteTask(lAutoId);
                                            if (App.AlarmDB!=null)
                                              App.AlarmDB.deleteTaskAlarm(lAutoId);
                                            m_mapSyncedAutoidT.put(lAutoId, true);
                                            break;
          case 'H':                         cur = History.getRecord(lAutoId);
                                            if (cur!=null)
                                            {
                                              if (cur.moveToFirst())
                                                addChangedLinkedContactIds(cur.getString(12));
                                              cur.close();
                                            }
                                            History.delete(lAutoId);
                                            m_mapSyncedAutoidH.put(lAutoId, true);
                                            break;
          case 'Y':                         App.DB.deleteCategory(lAutoId);
                                            m_mapSyncedAutoidY.put(lAutoId, true);
                                            break;
          }
        }
      }
    }
    catch (Exception e)
    {
      Log.e("CloudSync", "updateRecord()", e);
    }
    
    return true;
  }

  /** Turns a wireless/cloud ID into an auto ID for the given type.
   *  @param iCLType record type ('A', 'D', 'H', 'M', 'T' or 'Y')
   *  @param sId the Cloud/PPP ID for the record to lookup
   *  @return the auto ID for the record or 0 of there is no match.
   */
  private  long getAutoIdFromPPPId(int iCLType, String sId)
  {
    Long lAutoId = null;

    switch (iCLType)
    {
    // Each type's map is built on first lookup and then reused for the life of this object. The
    // argument must not be null, because Hashtable rejects null keys.
    case 'A':                         if (m_mapWirelessToAutoidA==null)
                                      {
                                        m_mapWirelessToAutoidA = buildWirelessIdMap('A');
                                      }
                                      lAutoId = m_mapWirelessToAutoidA.get(sId);
                                      break;
    case 'D':                         if (m_mapWirelessToAutoidD==null)
                                      {
                                        m_mapWirelessToAutoidD = buildWirelessIdMap('D');
                                      }
                                      lAutoId = m_mapWirelessToAutoidD.get(sId);
                                      break;
    case 'M':                         if (m_mapWirelessToAutoidM==null)
                                      {
                                        m_mapWirelessToAutoidM = buildWirelessIdMap('M');
                                      }
                                      lAutoId = m_mapWirelessToAutoidM.get(sId);
                                      break;
    case 'T':                         if (m_mapWirelessToAutoidT==null)
                                      {
                                        m_mapWirelessToAutoidT = buildWirelessIdMap('T');
                                      }
                                      lAutoId = m_mapWirelessToAutoidT.get(sId);
                                      break;
    case 'H':                         if (m_mapWirelessToAutoidH==null)
                                      {
                                        m_mapWirelessToAutoidH = buildWirelessIdMap('H');
                                      }
                                      lAutoId = m_mapWirelessToAutoidH.get(sId);
                                      break;
    case 'Y':                         if (m_mapWirelessToAutoidY==null)
                                      {
                                        m_mapWirelessToAutoidY = buildWirelessIdMap('Y');
                                      }
                                      lAutoId = m_mapWirelessToAutoidY.get(sId);
                                      break;
    }

    // An unknown type or an unmapped id both yield 0.
    return (lAutoId!=null) ? lAutoId : 0;
  }

  /** Gets a PPPi ID from the given auto ID.
   *  @param iCLType record type ('A', 'D', 'H', 'M', 'T' or 'Y')
   *  @param lAutoId the Auto ID for the record to lookup
   *  @return the PPPi/wireless ID as a String or null if there is no match.
   */
  private  String getPPPIdFromAutoId(int iCLType, long lAutoId)
  {
    String sId = null;

    switch (iCLType)
    {
    case 'A':                         if (m_mapWirelessToAutoidA==null)
                                      {
                                        m_mapWirelessToAutoidA = buildWirelessIdMap('A');
                                      }
                                      // The reverse map is derived from the forward map, so the
                                      // forward map must be built first. Both are then cached per
                                      // type.
                                      if (m_mapWirelessToAutoidReverseA==null)
                                      {
                                        m_mapWirelessToAutoidReverseA = buildWirelessIdMapReverse(m_mapWirelessToAutoidA);
                                      }
                                      sId = m_mapWirelessToAutoidReverseA.get(lAutoId);
                                      break;
    case 'D':                         if (m_mapWirelessToAutoidD==null)
                                      {
                                        m_mapWirelessToAutoidD = buildWirelessIdMap('D');
                                      }
                                      if (m_mapWirelessToAutoidReverseD==null)
                                      {
                                        m_mapWirelessToAutoidReverseD = buildWirelessIdMapReverse(m_mapWirelessToAutoidD);
                                      }
                                      sId = m_mapWirelessToAutoidReverseD.get(lAutoId);
                                      break;
    case 'M':                         if (m_mapWirelessToAutoidM==null)
                                      {
                                        m_mapWirelessToAutoidM = buildWirelessIdMap('M');
                                      }
                                      if (m_mapWirelessToAutoidReverseM==null)
                                      {
                                        m_mapWirelessToAutoidReverseM = buildWirelessIdMapReverse(m_mapWirelessToAutoidM);
                                      }
                                      sId = m_mapWirelessToAutoidReverseM.get(lAutoId);
                                      break;
    case 'T':                         if (m_mapWirelessToAutoidT==null)
                                      {
                                        m_mapWirelessToAutoidT = buildWirelessIdMap('T');
                                      }
                                      if (m_mapWirelessToAutoidReverseT==null)
                                      {
                                        m_mapWirelessToAutoidReverseT = buildWirelessIdMapReverse(m_mapWirelessToAutoidT);
                                      }
                                      sId = m_mapWirelessToAutoidReverseT.get(lAutoId);
                                      break;
    case 'H':                         if (m_mapWirelessToAutoidH==null)
                                      {
                                        m_mapWirelessToAutoidH = buildWirelessIdMap('H');
                                      }
                                      if (m_mapWirelessToAutoidReverseH==null)
                                      {
                                        m_mapWirelessToAutoidReverseH = buildWirelessIdMapReverse(m_mapWirelessToAutoidH);
                                      }
                                      sId = m_mapWirelessToAutoidReverseH.get(lAutoId);
                                      break;
    case 'Y':                         if (m_mapWirelessToAutoidY==null)
                                      {
                                        m_mapWirelessToAutoidY = buildWirelessIdMap('Y');
                                      }
                                      if (m_mapWirelessToAutoidReverseY==null)
                                      {
                                        m_mapWirelessToAutoidReverseY = buildWirelessIdMapReverse(m_mapWirelessToAutoidY);
                                      }
                                      sId = m_mapWirelessToAutoidReverseY.get(lAutoId);
                                      break;
    }

    // This is null for an unknown type or an auto id with no cloud id.
    return sId;
  }
}
