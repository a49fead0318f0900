package com.zaldanix.clusbsync;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

/**
* <p>This class syncs records between the Android contacts provider and the app's contact database</p>
* 
*/
public class ContactsSync20 implements ContactsSyncInterface 
{
    private Context mContext = null;
    private ContentResolver mContent = null;

    private Hashtable<Long, String> m_hashGroupIdToName = null; // group id to group name map
    
    private String  m_sAccountName = null;          // the short name of the account
    private String  m_sAccountType = null;          // the Android Account type

    private boolean m_bSyncNotes = true;
    private boolean m_bSyncBirthdayAnniversary = false;
    
    //URIs for contact records
    private Uri CONTACT_URI = null;
    /**
     * The selection is bound to the raw id, and the projection must put the version at column 2,
     * the account type at 3 and the account name at 4.
     */
    private String CONTACT_URI_SELECTION = null;
    private String[] CONTACT_URI_ACCOUNT_PROJECTION = null;
        
    /** Requested data fields for when querying for contact data detail records */
    private final String[] FIELDS2_DATA_ALL = {
            "data1",           
            "data2",    
            "data3",     
            "data4",        
            "data5",        
            "data6",        
            "data7",        
            "data8",        
            "data9",        
            "data10",       
            "data15",       
            ContactsContract.Data.MIMETYPE,
            ContactsContract.Data._ID,
            ContactsContract.Data.RAW_CONTACT_ID,
            ContactsContract.Data.CONTACT_ID };      
    
    private ClxSimpleDateFormat m_dtFmtEvent;   // format for birthday/anniversary event fields

    private String MIMETYPE_EMAIL;
    private String MIMETYPE_NAME2;
    private String MIMETYPE_PHONE2;
    private String MIMETYPE_EMAIL2;
    private String MIMETYPE_GROUPMEMBERSHIP2;
    private String MIMETYPE_POSTALADDRESS2;
    private String MIMETYPE_ORGANIZATION2;
    private String MIMETYPE_NOTE2;
    private String MIMETYPE_IM2;
    private String MIMETYPE_WEBSITE2;
    private String MIMETYPE_NICKNAME2;
    private String MIMETYPE_EVENT;
    private String MIMETYPE_DISPATCH;             // direct connect number
    
    //Sync results
    public int SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE;
    /**
     * Each call that reaches the end of the method increments exactly one of the four counters,
     * chosen by insert versus update and by success versus failure.
     */
    public int SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE;

    public int SYNCRESULT_CONTACTS_UPDATED_FAILED_FROM_DEVICE;
    public int SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE;

    /**
     * Read and write times in milliseconds, summed over every call.
     */
    private long m_lTotalReadTime;
    private long m_lTotalWriteTime;

    private String m_sDefaultCategory;
    
    /**
     * The dedupe state persists across calls, so the consecutive search mode carries over from one
     * record to the next.
     */
    protected boolean m_bUseDedupeConsecutiveLogic;
    protected long    m_lLastDedupeId;
    protected int     m_iDedupeConsecutiveMatches;
    
    /**
    * <p>Sync this record to the CL database</p>
    * 
    * <p>All data rows of the raw contact are read and merged into a single record, which is
    * then updated in the database, or added if it is not there yet.</p>
    * 
    * @param rawId Record's raw contact id.
    * @param version The version of the raw contact.
    * @param contact_id Record's contact id.
    * @param strRingtone If set, this string will be the URI of the ringtone for the contact.  If blank then there is
    *               no ringtone assigned to the contact.
    * @return True if the operation was successful, false if it failed.
    */
    protected boolean syncRecordToCLDB2(long rawId, long version, long contact_id, String strRingtone)
    {
        boolean bReturn = false;
        // The first argument set selects the raw contact row. The second set selects data rows
        // that match either the raw id or the contact id.
        String[] whereArgs = {Long.toString(rawId)};    // the string version of the raw id
        String[] whereArgs2 = {Long.toString(rawId), Long.toString(contact_id)};    // the raw id and the contact id
        String sWhere = "(raw_contact_id=? OR contact_id=?)";
        int iFieldLen = 0;
        String sName = null;
        String sOldFullName = null;
        String sGroupCategory = null;
        long lAutoid = 0;
        long lRingtoneId = 0;
        String sRingtoneList = null;
        Date dtBirthDay = null;
        int iPhoneIndex = 1;
        int iEmailIndex = 1;
        int iAddressIndex = 1;
        int iIMIndex = 1;
        int iURLIndex = 1;
        boolean bHasCategoryRingtone = false;   // set if the record has a category ringtone set, and no contact ringtone
        HashMap<String, Boolean> m_hashPhone = new HashMap<String, Boolean>();
        HashMap<String, Boolean> m_hashEmail = new HashMap<String, Boolean>();
        HashMap<String, Boolean> m_hashAddress = new HashMap<String, Boolean>();
        HashMap<String, Boolean> m_hashIM = new HashMap<String, Boolean>();
        HashMap<String, Boolean> m_hashURL = new HashMap<String, Boolean>();
        ContentValues ringtoneValues = new ContentValues();
        ArrayList<String> vPhoneList = new ArrayList<String>();
        Runtime runtime = Runtime.getRuntime();
        
        //setup temp content values that will be repopulated from the device record
        ContentValues values = new ContentValues();
        // Fields start out blank so that a field removed on the device is cleared here on update
        // rather than left with its old value. Notes are only blanked when notes are synced, so
        // turning notes sync off never wipes notes already stored.
        if (m_bSyncNotes)
            values.put("notes", "");
        values.put("companyName", "");
        values.put("nickname", "");
        values.put("jobTitle", "");
        values.put("clxcategory", "");//blank
        values.put("multiCategory", ""); //blank
        try
        {
            long lStartMilli = 0;
            long lReadTime = 0;
            long lWriteTime = 0;
            String recordText = null;
            boolean bUpdateBecauseRingtone = false;
            boolean bIsInserting = false;
            Cursor rawCursor = null;
            Cursor curTemp = null;
            String strCategory = null;
            
            // get contact autoid from the raw contact id to see if the record is already in our app's database
            lAutoid = App.DB.getContactAutoid(rawId);
            
            lStartMilli = System.currentTimeMillis();
            
            // get basic record information that only appears once in the data rows
            rawCursor = mContent.query(CONTACT_URI, CONTACT_URI_ACCOUNT_PROJECTION, CONTACT_URI_SELECTION, whereArgs, null);
            if (rawCursor != null)
            {
                if (rawCursor.moveToFirst() == true)
                {
                    // The column indexes 2, 3 and 4 depend on the order of
                    // CONTACT_URI_ACCOUNT_PROJECTION.
                    values.put("version", rawCursor.getInt(2));    // 2==raw version
                    
                    // These are fields, not locals. If the raw query returns no row, the account
                    // type and name from the previous call stay in effect for event parsing and
                    // for the account columns written below.
                    m_sAccountType = rawCursor.getString(3);                        // 3==raw account type
                    m_sAccountName = rawCursor.getString(4);                        // 4==raw account name
                    
                    strCategory = getCategoryForAccount(m_sAccountName, m_sAccountType);
                    
                    // fall back to the app's default category
                    if ((strCategory == null) || (strCategory.length() == 0))
                        if ((m_sDefaultCategory != null) && (m_sDefaultCategory.length() > 0))
                            strCategory = m_sDefaultCategory;
                }                     
                rawCursor.close();
            }
            rawCursor = null;
            
            // The stored record is only read when there is an existing record and either a
            // ringtone to compare or logging turned on. The old full name is needed for the
            // name-change warning logged further down.
            if( (App.isRingtoneSupported()) && 
                (lAutoid > 0) && 
                (  ((strRingtone != null) && (strRingtone.length() > 0)) || (Log.isEnabled()==true)  ) )
            {
                // get the current ringtone, categories and full name of the record
                curTemp = App.DB.getContact(lAutoid);
                if (curTemp != null)
                {
                    if (curTemp.moveToFirst() == true)
                    {
                        // The cursor column indexes must match the column order returned by
                        // getContact.
                        lRingtoneId = curTemp.getLong(130);         // ringtone id
                        sRingtoneList = curTemp.getString(127);     // category list
                        sOldFullName = curTemp.getString(102);      // full name
                    }
                    
                    curTemp.close();
                    curTemp = null;
                    
                    // use the most appropriate category ringtone if the contact does not have one
                    if (lRingtoneId == 0)
                    {
                        lRingtoneId = App.DB.getRingtoneForCategories(sRingtoneList);
                        if (lRingtoneId > 0)
                            bHasCategoryRingtone = true;
                    }
                }
            }
            
            // get all the data records for this raw contact
            curTemp = mContent.query(ContactsContract.Data.CONTENT_URI, FIELDS2_DATA_ALL, sWhere, whereArgs2, 
                                     ContactsContract.Data.RAW_CONTACT_ID);
            if (curTemp == null)
                return(false);

            for (boolean bHasRow = curTemp.moveToFirst(); bHasRow; bHasRow = curTemp.moveToNext())
            {
                String sMimeType = curTemp.getString(11);       // field 11 is the mimetype
                
                // Columns 13 and 14 come from FIELDS2_DATA_ALL, and column 11 read above is the
                // mimetype. Reordering that array changes all of these indexes. The data columns
                // map by position, so index n is "data(n+1)" for n up to 9, and index 10 is
                // "data15".
                long lContactId = curTemp.getLong(14);          // 14 is the contact_id field for the current data row
                long lRawId = curTemp.getLong(13);              // 13 is the raw_contact_id field for the current data row
                
                //ignore data rows that belong to other contacts
                if(lContactId != contact_id && lRawId != rawId)
                {
                    Log.d("ContactsSync20", "Contact id for data type is not correct, ignoring");
                    continue;
                }

                // evaluate the data fields properly
                if (   (sMimeType.equalsIgnoreCase(MIMETYPE_EMAIL2)) || (sMimeType.equalsIgnoreCase(MIMETYPE_EMAIL))     )
                {
                    if (iEmailIndex <= 3)
                    {
                        // get dup field
                        recordText = curTemp.getString(0);                                  // email field
                        
                        // Duplicates are matched by exact, case-sensitive text. A repeated address
                        // is skipped and does not use up one of the three slots.
                        if (m_hashEmail.get(recordText) == null)
                        {
                            m_hashEmail.put(recordText, true);
                            
                            iFieldLen = curTemp.getInt(1);      // email label is field 1
                            
                            // A label of 0 is replaced by a label chosen from the slot position.
                            // The first email gets label 2, the second gets label 1, and the third
                            // gets label 3.
                            if (iFieldLen == 0)                 // custom label, so pick a label by position
                            {
                                if (iEmailIndex == 1)
                                    iFieldLen = 2;
                                else if (iEmailIndex == 2)
                                    iFieldLen = 1;
                                else
                                    iFieldLen = 3;
                            }
                            
                            values.put(CL_Tables.ClxContacts.getEmailValue(iEmailIndex), recordText);
                            values.put(CL_Tables.ClxContacts.getEmailLabel(iEmailIndex), iFieldLen);
                            iEmailIndex++;
                        }
                    }
                }
                else if (sMimeType.equalsIgnoreCase(MIMETYPE_PHONE2))
                {
                    // Phones get ten slots. Direct connect numbers below share these slots and the
                    // same duplicate map.
                    if (iPhoneIndex <= 10)
                    {
                        // get dup field
                        recordText = curTemp.getString(0);                                  // phone number field
                        
                        if (m_hashPhone.get(recordText) == null)
                        {
                            m_hashPhone.put(recordText, true);
                            
                            values.put(CL_Tables.ClxContacts.getPhoneValue(iPhoneIndex), recordText);
                            
                            iFieldLen = curTemp.getInt(1);      // phone label is field 1
                            
                            values.put(CL_Tables.ClxContacts.getPhoneLabel(iPhoneIndex), iFieldLen);
                            iPhoneIndex++;
                        }
                    }
                }
                else if (sMimeType.equalsIgnoreCase(MIMETYPE_IM2))
                {
                    if (iIMIndex <= 3)
                    {
                        // get dup field
                        recordText = curTemp.getString(0);                                  // IM number field
                        // The label is read before the duplicate check, but it is only stored for
                        // the first occurrence of an address.
                        iFieldLen = curTemp.getInt(1);      // IM label is field 1
                        
                        if (m_hashIM.get(recordText) == null)
                        {
                            m_hashIM.put(recordText, true);

                            values.put(CL_Tables.ClxContacts.getIMValue(iIMIndex), recordText);
                            values.put(CL_Tables.ClxContacts.getIMLabel(iIMIndex), iFieldLen);
                            
                            if (iFieldLen == 0)                              // if custom type, then get custom label from next field (field 2)
                                values.put(CL_Tables.ClxContacts.getIMCustomLabel(iIMIndex), curTemp.getString(2));
     
                            values.put(CL_Tables.ClxContacts.getIMServiceProtocol(iIMIndex), curTemp.getInt(4));    // IM service protocol is field 4
                            
                            iIMIndex++;
                        }
                    }
                }
                else if (sMimeType.equalsIgnoreCase(MIMETYPE_POSTALADDRESS2))
                {
                    if (iAddressIndex <= 3)
                    {
                        // get dup field
                        recordText = curTemp.getString(0);                                  // total address field
                        iFieldLen = curTemp.getInt(1);      // address label is field 1
                        
                        if (m_hashAddress.get(recordText) == null)
                        {
                            m_hashAddress.put(recordText, true);
                            
                            values.put(CL_Tables.ClxContacts.getAddressFreeFormAddress(iAddressIndex),       recordText);
                            
                            values.put(CL_Tables.ClxContacts.getAddressLabel(iAddressIndex), iFieldLen);
                            
                            if (iFieldLen == 0)                              // if custom type, then get custom label from next field (field 2)
                                values.put(CL_Tables.ClxContacts.getAddressCustomLabel(iAddressIndex), curTemp.getString(2));
     
                            String strTmp = null;
                            
                            strTmp = curTemp.getString(3);                                              // street address field
                            values.put(CL_Tables.ClxContacts.getAddressStreetAddress(iAddressIndex), strTmp);
                            strTmp = curTemp.getString(6);                                              // city field
                            values.put(CL_Tables.ClxContacts.getAddressCity(iAddressIndex), strTmp);
                            strTmp = curTemp.getString(7);                                              // state/region field
                            values.put(CL_Tables.ClxContacts.getAddressState(iAddressIndex), strTmp);
                            strTmp = curTemp.getString(8);                                              // zip/postal code field
                            values.put(CL_Tables.ClxContacts.getAddressZipCode(iAddressIndex), strTmp);
                            strTmp = curTemp.getString(9);                                              // country field
                            values.put(CL_Tables.ClxContacts.getAddressCountry(iAddressIndex), strTmp);
                            iAddressIndex++;
                        }
                    }
                }
                else if (sMimeType.equalsIgnoreCase(MIMETYPE_ORGANIZATION2))
                {
                    String strTmp = null;
                    
                    recordText = curTemp.getString(0);
                    values.put("companyName", recordText);
                    
                    strTmp = curTemp.getString(3);
                    
                    // A job title of a single space is stored as empty.
                    if ( (strTmp != null) && (strTmp.equals(" ") == true) )
                        strTmp = "";
                    
                    values.put("jobTitle", strTmp);
                }
                else if (sMimeType.equalsIgnoreCase(MIMETYPE_NOTE2))
                {
                    if (m_bSyncNotes)
                    {
                        recordText = curTemp.getString(0);
                        recordText = removeHTCTag(recordText);  // strip HTC note tags
                        
                        values.put("notes", recordText);
                    }
                }
                else if (sMimeType.equalsIgnoreCase(MIMETYPE_NICKNAME2))
                {
                    recordText = curTemp.getString(0);
                    values.put("nickname", recordText);
                }
                else if (sMimeType.equalsIgnoreCase(MIMETYPE_WEBSITE2))
                {
                    if (iURLIndex <= 3)
                    {
                        // get dup field
                        recordText = curTemp.getString(0);                                  // URL field
                        
                        // get label
                        int iLabel = 0;
                        
                        iLabel = curTemp.getInt(1);     // 0 means a custom label
                        
                        if (m_hashURL.get(recordText) == null)
                        {
                            m_hashURL.put(recordText, true);
                            
                            values.put(CL_Tables.ClxContacts.getURLLabel(iURLIndex), iLabel);
                            
                            values.put(CL_Tables.ClxContacts.getURLURL(iURLIndex), recordText);
                            
                            if (iLabel == 0)                                // if custom type, then get custom label from next field (field 2)
                                values.put(CL_Tables.ClxContacts.getURLLabelValue(iURLIndex), curTemp.getString(2));
                            
                            iURLIndex++;
                        }
                    }
                }
                else if (sMimeType.equalsIgnoreCase(MIMETYPE_GROUPMEMBERSHIP2))
                {
                    if (isGroupSupported()==true)
                    {
                        long lGroupId = 0;
                        
                        //get group name from the GroupID as needed
                        lGroupId = curTemp.getLong(0);
                        
                        // A group id of 0 is skipped. Names come from the cached map first, then
                        // from a lookup. Each group name is added with a leading ";". For example,
                        // groups "System Group: My Contacts" and "Family" give ";My
                        // Contacts;Family".
                        if (lGroupId != 0)
                        {
                            Hashtable<Long, String> hashGroupIdToName = m_hashGroupIdToName;
                            String sCat = null;
                            
                            if (hashGroupIdToName != null)
                                sCat = hashGroupIdToName.get(lGroupId);
                            
                            if (sCat == null)
                                sCat = lookupGroupName(lGroupId);
                            
                            if (sCat != null)
                            {
                                if (sGroupCategory == null)
                                    sGroupCategory = "";
                                
                                // convert google specific names into our special syntax
                                sCat = sCat.replace("System Group:", "");
                                sCat = sCat.trim();
                                sGroupCategory += ";" + sCat;
                            }
                        }
                    }
                }
                else if (sMimeType.equalsIgnoreCase(MIMETYPE_NAME2))
                {
                    sName = curTemp.getString(0);       // display name field
                    values.put("displayText",          curTemp.getString(0));     // display name field
                    values.put("firstName",            curTemp.getString(1));     // given name field
                    values.put("lastName",             curTemp.getString(2));     // family name field
                    values.put("prefix",               curTemp.getString(3));     // prefix field
                    values.put("middleName",           curTemp.getString(4));     // middle name field
                    values.put("suffix",               curTemp.getString(5));     // suffix field
                    values.put("fullName",             CL_Tables.ClxContacts.createFullName( curTemp.getString(1), curTemp.getString(4), curTemp.getString(2), curTemp.getString(3), curTemp.getString(5) ) );
                }
                else if (sMimeType.equalsIgnoreCase(MIMETYPE_EVENT))
                {                        
                    if (m_bSyncBirthdayAnniversary)
                    {
                        int iEventType = curTemp.getInt(1);
                        
                        dtBirthDay = null;
                        // The source of the date depends on the account type. One account type
                        // stores the event as milliseconds since the epoch. The listed account
                        // types store it as text parsed with m_dtFmtEvent. For any other account
                        // type the date stays null and the event is skipped.
                        if (m_sAccountType.equalsIgnoreCase("com.motorola.android.buacontactadapter") )
                        {                                   
                            long lTime = curTemp.getLong(0);
                            dtBirthDay = new Date(lTime);
                        }
                        else if ( (m_sAccountType.equalsIgnoreCase("com.google")) || (m_sAccountType.equalsIgnoreCase("com.htc.android.pcsc")) || (m_sAccountType.equalsIgnoreCase("vnd.sec.contact.phone")))
                        {
                            String sDate = curTemp.getString(0);
                            
                            try
                            {
                                dtBirthDay = m_dtFmtEvent.parse(sDate);
                            }
                            catch (Exception e)
                            {
                                // A date that fails to parse is only logged. The event is skipped
                                // and the rest of the record still syncs.
                                Log.e("ContactsSync20", "Failed to parse contact  event field: " + sDate + " (Type: " + iEventType + ")");
                            }
                        }
                        
                        // put the date onto the contact, only if we have a valid date
                        if (dtBirthDay != null)
                        {
                            // Only event types 3 (birthday) and 1 (anniversary) are stored, and
                            // other event types are ignored.
                            if (iEventType == 3)                            // birthday
                            {
                                values.put("birthday", CL_Tables.ClxContacts.convertBirthdayAnniversary(dtBirthDay));
                            }
                            else if (iEventType == 1)                   // anniversary
                            {
                                values.put("anniversary", CL_Tables.ClxContacts.convertBirthdayAnniversary(dtBirthDay));
                            }
                        }
                    }
                }
                else if( (sMimeType.equalsIgnoreCase(MIMETYPE_DISPATCH)) && (ContactsSync.hasDirectConnectNumber())){
                   if(iPhoneIndex <= 10){
                       String data = curTemp.getString(0);
                       if (m_hashPhone.get(data) == null)
                       {
                           m_hashPhone.put(data, true);
                           values.put(CL_Tables.ClxContacts.getPhoneValue(iPhoneIndex), data);
                           //set label to direct connect 
                           values.put(CL_Tables.ClxContacts.getPhoneLabel(iPhoneIndex), 14);
                           iPhoneIndex++;
                       }
                   }
                }
            }
         
            curTemp.close();
            curTemp = null;

            lReadTime = System.currentTimeMillis() - lStartMilli;
            
            // Category rules work as follows. A new record with an account category gets that
            // category. A new record without one gets its group memberships, if any. An existing
            // record never has its category changed by this sync.
            if ( (lAutoid == 0) && (strCategory != null) && (strCategory.length() > 0) )   // the account category is only set when adding the record
            {                   
                values.put("multiCategory", CL_Tables.Categories.getNormalizedCategoryList(strCategory));
                values.put("clxcategory",      CL_Tables.Categories.getFirstCategory(strCategory));
            }
            else
            {
                if ( (isGroupSupported()==true) && (sGroupCategory != null) && (sGroupCategory.length() > 0) )
                {
                    values.put("multiCategory", CL_Tables.Categories.getNormalizedCategoryList(sGroupCategory));
                    values.put("clxcategory",      CL_Tables.Categories.getFirstCategory(sGroupCategory));
                }

                // This relies on the blank "clxcategory" and "multiCategory" values put at the
                // start, because getAsString would return null without them. Both keys are dropped
                // unless both are non-empty, so a partial category is never written.
                if ( (values.getAsString("clxcategory").length() == 0) || (values.getAsString("multiCategory").length() == 0) )
                {
                    values.remove("multiCategory");
                    values.remove("clxcategory");
                }

                // if the record has autoid, then it exists in CL already, so the category is not changed
                if (lAutoid != 0)
                {
                    values.remove("multiCategory");
                    values.remove("clxcategory");
                }
            }
            
            // add blank values to keep the values from being NULL on the PIM database
            while (iAddressIndex <= 3)
            {
                values.put(CL_Tables.ClxContacts.getAddressFreeFormAddress(iAddressIndex),       "");
                values.put(CL_Tables.ClxContacts.getAddressCustomLabel(iAddressIndex),        "");
                values.put(CL_Tables.ClxContacts.getAddressStreetAddress(iAddressIndex),        "");
                values.put(CL_Tables.ClxContacts.getAddressCity(iAddressIndex),        "");
                values.put(CL_Tables.ClxContacts.getAddressState(iAddressIndex),        "");
                values.put(CL_Tables.ClxContacts.getAddressZipCode(iAddressIndex),        "");
                values.put(CL_Tables.ClxContacts.getAddressCountry(iAddressIndex),        "");

                iAddressIndex++;
            }
             
            while (iPhoneIndex <= 10)
            {
                values.put(CL_Tables.ClxContacts.getPhoneValue(iPhoneIndex), "");                
                iPhoneIndex++;
            }
            
            while (iEmailIndex <= 3)
            {
                values.put(CL_Tables.ClxContacts.getEmailValue(iEmailIndex), "");                
                iEmailIndex++;
            }
            
            while (iURLIndex <= 3)
            {
                values.put(CL_Tables.ClxContacts.getURLURL(iURLIndex), "");                
                iURLIndex++;
            }
            
            while (iIMIndex <= 3)
            {
                values.put(CL_Tables.ClxContacts.getIMValue(iIMIndex), "");                
                iIMIndex++;
            }
            
            // warn if the full name of an existing record changes
            if (values.containsKey("fullName") == true)
            {
                if ( (sOldFullName != null) && (sOldFullName.equalsIgnoreCase(values.getAsString("fullName")) == false) )
                {
                    Log.d("ContactsSync20", "WARNING!! syncRecordToCLDB2() - Fullname field changed on update: '" + sOldFullName + "' changed to '" + values.getAsString("fullName") + "'");
                }
            }
            
            if (App.isRingtoneSupported() == true)
            {
                if ( (strRingtone != null) && (strRingtone.length() > 0) )
                {
                    String sOldId = null;
                    
                    // try to get the ringtone record using the ringtoneid
                    if (lRingtoneId > 0)
                        sOldId = App.DB.getRingtoneAndroidId(lRingtoneId);
                    
                    // The ringtone is only saved when the device ringtone differs from the Android
                    // id stored for the current ringtone. Otherwise the ringtone row is left
                    // unchanged.
                    if ( (sOldId == null) || (sOldId.equalsIgnoreCase(strRingtone) == false) )   // if the items are different then save the ringtone
                    {
                        Ringtone ringtone = RingtoneManager.getRingtone(mContext, Uri.parse(strRingtone));
           
                        if (ringtone != null)
                        {
                            // The category's ringtone row is shared with other contacts. Resetting
                            // the id makes the code add a new ringtone row for this contact
                            // instead of editing the category's row.
                            if (bHasCategoryRingtone == true)     // the ringtone came from a category, so save a new one for the contact
                            {
                                lRingtoneId = 0;
                            }
                            
                            ringtoneValues.put("id", strRingtone);      
                            // The ringtone row copies the first three phone slots when they are
                            // present.
                            if (values.containsKey("phoneValue1") == true)
                                ringtoneValues.put("phone1", values.getAsString("phoneValue1"));
                            if (values.containsKey("phoneValue2") == true)
                                ringtoneValues.put("phone2", values.getAsString("phoneValue2"));
                            if (values.containsKey("phoneValue3") == true)
                                ringtoneValues.put("phone3", values.getAsString("phoneValue3"));
                            ringtoneValues.put("title", ringtone.getTitle(mContext));

                            if (lRingtoneId > 0)
                            {
                                App.DB.updateRingtone(lRingtoneId, ringtoneValues);
                            }
                            else
                            {
                                // Only a newly added ringtone row needs linking to the contact. An
                                // existing row is already referenced by its id.
                                lRingtoneId = App.DB.addRingtone(ringtoneValues);
                                values.put("ringtoneID", lRingtoneId);     // set the ringtone for the contact
                            }
                            
                            bUpdateBecauseRingtone = true;
                        }
                    }
                }
                else    // no ringtone needed so blank it out
                    values.put("ringtoneID", 0);
            }
            
            values.put("androidAccountName", m_sAccountName);
            values.put("androidAccountType", m_sAccountType);

            Calendar c = Calendar.getInstance();
            long lTime = c.getTimeInMillis();
            values.put("modifiedHH", lTime);

            // for a new record, the id is the raw contact id
            if (lAutoid == 0)
                values.put("id", rawId);
            
            if (lAutoid == 0)
            {
                long[] alAutoids = null;
                
                if (m_bUseDedupeConsecutiveLogic == false)
                {
                    alAutoids = App.DB.findDuplicateContacts(values);
                }
                else
                {
                    // In consecutive mode the duplicate search starts at the autoid after the last
                    // deduped record, not over the whole table. This pays off when device contacts
                    // arrive in the same order as the app's records.
                    alAutoids = App.DB.findDuplicateContacts(values, (m_lLastDedupeId+1));   // +1 because we are trying to find the next contact after the last deduped contact
                }
                
                if ( (alAutoids != null) && (alAutoids.length > 0) )
                {
                    lAutoid = alAutoids[0];
                    Log.d("ContactsSync20", "Deduping record to android id " + rawId);
    
                    // The consecutive-match counter only grows when this match is the autoid right
                    // after the previous match, and any other match resets it to 0. With matches
                    // 40, 41, 42, 43 it reads 0, 1, 2, 3, so the fourth consecutive match switches
                    // on the faster search from last match + 1. A match that breaks the run turns
                    // the mode off again.
                    if (lAutoid == (m_lLastDedupeId+1))
                        m_iDedupeConsecutiveMatches++;
                    else
                        m_iDedupeConsecutiveMatches = 0;            // always reset, because we only care about consequtive matches
                    
                    if (m_iDedupeConsecutiveMatches >= 3)
                    {
                        if (m_bUseDedupeConsecutiveLogic == false)
                        {
                            m_bUseDedupeConsecutiveLogic = true;
                            Log.d("ContactsSync20", "Enabling consequtive dedupe logic mode for faster results");
                        }
                    }
                    else
                    {
                        if (m_bUseDedupeConsecutiveLogic == true)
                        {
                            m_bUseDedupeConsecutiveLogic = false;
                            Log.d("ContactsSync20", "Disabling consequtive dedupe logic mode, since match found is not consequtive");
                        }
                    }
                    m_lLastDedupeId = lAutoid;
                    
                    // remove values that are blank.  The SQLite DB will handle default values as needed.
                    removeBlankValues(values);
                    bUpdateBecauseRingtone = true;
                }
                else
                {
                    if (m_bUseDedupeConsecutiveLogic == true)
                    {
                        m_bUseDedupeConsecutiveLogic = false;
                        Log.d("ContactsSync20", "Disabling consequtive dedupe logic mode, since no match found");
                    }
                }
            }

            lStartMilli = System.currentTimeMillis();
            
            if (lAutoid == 0)               // no existing record, so we insert the record into the PIM database
            {                 
                lAutoid = App.DB.insert(CL_Tables.ClxContacts.CONTENT_URI, values);
                bIsInserting = true;
                if (lAutoid > 0)
                    bReturn = true;
                else
                    bReturn = false;
            }
            else if (  (bUpdateBecauseRingtone == true) || (App.DB.isContactChanged(values, lAutoid) == true)  )                            // We update the PIM database if something has changed
            {                                          
                Uri contactURI = Uri.withAppendedPath(CL_Tables.ClxContacts.CONTENT_URI, Long.toString(lAutoid));

                int iUpdated = 0;
                
                iUpdated = App.DB.update(contactURI, values, null, null);
                if (iUpdated > 0)
                    bReturn = true;
                else
                    bReturn = false;

                // The ringtone's copied phone numbers are refreshed from the updated contact.
                if (( lRingtoneId > 0) && (App.isRingtoneSupported() == true) )
                    App.DB.updateRingtonePhones(lAutoid, lRingtoneId);
            }
            else                            // No change to the contact so just update the version
            {                               
                // Must update version so we don't try to resync this record until
                // it actually changes on the device
                bReturn = true;

                //create contact values for update since only updating version
                values.clear();
                // The version written here comes from the parameter, not from the raw contact row
                // read above.
                values.put("version", version);

                App.DB.updateContact(lAutoid, values);
            }
            
            // The photo is written in its own update after the branches above, so it runs even
            // when nothing else changed. It also sets a new modifiedHH each time a photo is found.
            String photo = getContactPhoto(rawId, lAutoid);
            if(photo != null && photo.length() > 0){
                values.clear();
                values.put("pictureFile", photo);
                values.put("pictureFileSquare", photo);
                values.put("modifiedHH", System.currentTimeMillis());
                App.DB.update(Uri.withAppendedPath(CL_Tables.ClxContacts.CONTENT_URI, Long.toString(lAutoid)), values, null, null);
            }
            
            String sTitle = sName;
            
            // The log title falls back to the company name when there is no name row.
            if (sTitle == null)
                if (values.containsKey("companyName") == true)
                    sTitle = "Company: " + values.getAsString("companyName");
            
            lWriteTime = System.currentTimeMillis() - lStartMilli;
            // The totals keep growing across calls and are never reset in this method.
            m_lTotalReadTime += lReadTime;
            m_lTotalWriteTime += lWriteTime;
            
            // log whether the operation failed or was successful, and if it was an add or update
            if (bReturn == true)
            {
                if(bIsInserting)
                {
                    Log.d("ContactsSync20", "syncRecordToCLDB2() record added: " + sTitle + " (RT: " + lReadTime + "ms, WT: " + lWriteTime + "ms)");
                    SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE++;
                }
                else
                {
                    Log.d("ContactsSync20", "syncRecordToCLDB2() record updated: " + sTitle + " (RT: " + lReadTime + "ms, WT: " + lWriteTime + "ms)");
                    SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE++;
                }
            }
            else
            {
                if(bIsInserting)
                {
                    Log.d("ContactsSync20", "syncRecordToCLDB2() record failed to add: " + sTitle);
                    SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE++;
                }
                else
                {
                    Log.d("ContactsSync20", "syncRecordToCLDB2() record failed to update: " + sTitle);
                    SYNCRESULT_CONTACTS_UPDATED_FAILED_FROM_DEVICE++;
                }
            }
        }
        catch(Exception e)
        {
            Log.e("ContactsSync20", "syncRecordToCLDB2", e);
        }
        
        return (bReturn);
    }    
}
