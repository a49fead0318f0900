/*
 * Copies text and multimedia messages from the Android telephony content providers into the
 * History table, and copies MMS attachment parts into local files. A caller builds the helper with
 * a Context, may register a progress listener, and calls synchronizeToDB. That method loads
 * preferences, runs an SMS pass and then an MMS pass, and saves the start time as the next lower
 * bound only when both passes succeed without a cancel. Each pass skips messages already stored
 * under the same native id and message kind, and filters by the collect setting, which may require
 * a matching contact or contact category. Contact data found by phone number is cached per address
 * and copied into every inserted row, and the delete methods remove imported rows and reset the
 * stored sync time.
 */
package com.zaldanix.clusbsync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.Telephony.Mms;
import android.provider.Telephony.Mms.Part;
import android.provider.Telephony.Sms;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Imports SMS and MMS messages into the History database
 */
public class SmsMmsHelper 
{
    public static final String TAG           = "SmsMmsHelper";

    /**
     * Values compared with the type column of an MMS address row; getMmsAddress picks the first
     * row whose type equals the one it is asked for.
     */
    public static final int    MMS_ADDR_TYPE_BCC  = 129;
    public static final int    MMS_ADDR_TYPE_CC   = 130;
    public static final int    MMS_ADDR_TYPE_FROM = 135;
    public static final int    MMS_ADDR_TYPE_TO   = 151;

    /**
     * Column of the MMS part table that holds the id of the message a part belongs to;
     * getMmsPartInfo filters parts on it.
     */
    public static final String MMS_PART_ID           = "mid";
    /**
     * Base URI of the part table; getMmsBinaryData appends a part _id to it to open that part's
     * binary content.
     */
    public static final String MMS_PART_URI          = "content://mms/part/";

    private Context            m_cContext            = null;
    /**
     * Stays null when the helper was built with a null Context, in which case synchronizeToDB and
     * both passes return false at once.
     */
    private ContentResolver    m_cContentResolver    = null;
    
    // Persistent values loaded in from Preferences at the start of a SyncTo
    private long               m_lLastSync           = 0;
    /**
     * Filled only in collect mode 3, with upper-cased category names as keys and the empty key
     * standing for the '-' entry, which isCategoriesSyncable treats as Unfiled; null in the other
     * modes.
     */
    private HashMap<String,Boolean> m_hashSyncSMSCategories = null;
    // 1 = collect all, 2 = only known contacts, 3 = only contacts in the selected categories
    private long               m_lCollectSMS         = 1L;
    /**
     * Held in normalizeAddress form so isDevicePhoneNumber can compare it with normalized message
     * addresses.
     */
    private String             m_sDevicePhoneNumber  = null;
    /**
     * Cache from normalized address to the contact columns copied into History rows; a key mapped
     * to null records a lookup that found no contact, so that miss is not looked up again. Nothing
     * here clears the map, so entries outlive a single sync.
     */
    private HashMap<String, ContentValues> 
                               m_hashAddressData     = new HashMap<String, ContentValues>();
    
    /**
     * Set by cancel(), read once per row by both passes, and reset to false at the start of every
     * synchronizeToDB, so a cancel issued before that call has no effect on it.
     */
    private boolean            m_bCancel             = false;
    /**
     * Set once either pass reaches an insert, whatever that insert returns; isSyncChanged reports
     * it.
     */
    private boolean            m_bChangesLastSync    = false;

    
    /**
     * One MMS part that is neither text/plain nor SMIL: DATA_ID is the part's _id used to stream
     * its content, FileName is the part's content location whose base name forms the local file
     * name, and AttachmentFileName is the local path chosen by getMmsBinaryData.
     */
    private static class MmsAttachmentInfo
    {
        public long   DATA_ID;
        public String FileName;
        public String AttachmentFileName;
        
        public MmsAttachmentInfo()
        {
            DATA_ID            = 0;
            FileName           = null;
        }
    }
    
    /**
     * Per-message summary built by getMmsPartInfo: the message id, the address used for contact
     * matching and the subject, the text of a text/plain part, and the list of attachment parts.
     */
    private static class MmsPartInfo
    {
        public long                        ID;
        public String                      Address;
        public String                      Text;
        public ArrayList<MmsAttachmentInfo>Attachments;
        
        public MmsPartInfo()
        {
            ID          = 0;
            Address     = null;
            Text        = null;
            Attachments = null;
        }
    }
    
    public SmsMmsHelper(Context context)
    {
        m_cContext = context;
        
        if(context != null)
            m_cContentResolver = context.getContentResolver();
    }
    
    private void loadSettings()
    {
        Log.d(TAG, "loadSettings()");

        // Without an open database nothing is loaded and earlier values stay in place, though
        // synchronizeToDB has already returned false in that case.
        if(App.DB != null)
        {
            // Milliseconds; a value of zero makes both passes drop their date filter and read
            // every message.
            m_lLastSync          = App.getPrefLong(getContext(), "lastSMSSync");
            TelephonyManager tm  = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            if(tm != null)
            {
                // A null line number leaves the field null, which turns off matching in
                // isDevicePhoneNumber.
                m_sDevicePhoneNumber = tm.getLine1Number();
                if(m_sDevicePhoneNumber != null)
                    m_sDevicePhoneNumber = normalizeAddress(m_sDevicePhoneNumber);
            }
            m_lCollectSMS        = App.getPrefLong(getContext(), "collectSMS");

            m_hashSyncSMSCategories = null;
            if(m_lCollectSMS == 3L)
            {
                String sCategories = App.getPrefStr(getContext(), "collectSMSCategories");
                m_hashSyncSMSCategories = new HashMap<String,Boolean>();
                // Each element is upper-cased so isCategoriesSyncable can match contact categories
                // regardless of case, and '-' is stored under the empty key.
                String[] arrSyncCategories = CL_Tables.listToArray(sCategories, ";");
                for (String element : arrSyncCategories) 
                {
                    if(element.equalsIgnoreCase("-"))
                        m_hashSyncSMSCategories.put("", true);
                    else
                        m_hashSyncSMSCategories.put(element.toUpperCase(), true);
                }
            }
        }
    }
    
    /**
     * Runs a full import and returns true only when both passes succeed and no cancel arrives. The
     * two early returns below happen before the listener is told anything, so onComplete is called
     * only once the database and resolver checks pass.
     */
    public boolean synchronizeToDB()
    {
        if(App.DB == null)
        {
            Log.d(TAG, "synchronizeToDB() failed, database not open");
            return false;
        }
        
        if(m_cContentResolver == null)
        {
            Log.d(TAG, "synchronizeToDB() failed, invalid ContentResolver");
            return false;
        }
        
        boolean    bSync = true;
        // Taken before any query, so messages that arrive while the passes run still fall at or
        // after the saved bound and are read again next time; the native-id check then skips those
        // already imported.
        long       lSyncStart = System.currentTimeMillis();

        Log.d(TAG, "synchronizeToDB() START");
        
        m_bCancel        = false;
        m_bChangesLastSync = false;
        
        // Must run before both passes, since they read m_lLastSync, m_lCollectSMS, the category
        // map and the device number that it sets.
        loadSettings();
        
        if(m_bCancel == false)
            bSync = synchronizeSmsToDB();
        
        if(m_bCancel == false)
        {
            // The MMS pass runs even when the SMS pass failed, but any failure still keeps the old
            // sync time from being replaced.
            if(synchronizeMmsToDB() == false)
                bSync = false;
        }

        // If the sync was cancelled or a pass failed then do not save the last sync time and fail the sync
        if( (m_bCancel == false) && (bSync == true) )
        {
            // Save the last sync time
            App.setPrefLong(getContext(), "lastSMSSync", lSyncStart);
            Log.d(TAG, "Saving LastSyncTime: " + ClxSimpleDateFormat.formatCL(getContext(), lSyncStart) + " (" + lSyncStart + ")" );
        }
        else
        {
            bSync = false;
            Log.d(TAG, "synchronizeToDB() failing since sync canceled");
        }
        
        if(m_cSmsMmsSyncProgressListener != null)
            m_cSmsMmsSyncProgressListener.onComplete();
        
        Log.d(TAG, "synchronizeToDB() END (" + bSync + ")");
        return bSync;
    }
    
    /**
     * Queries the SMS provider for rows with a non-empty address dated at or after the last sync,
     * oldest first, and inserts each new row that passes the collect filter. Returns true when the
     * cursor was read to its end or broken off by a cancel, and false when the query gives no
     * cursor or anything throws.
     */
    private boolean synchronizeSmsToDB()
    {
        if(App.DB == null)
        {
            Log.d(TAG, "synchronizeSmsToDB() failed, database not open");
            return false;
        }
        
        if(m_cContentResolver == null)
        {
            Log.d(TAG, "synchronizeToDB() failed, invalid ContentResolver");
            return false;
        }
        
        Cursor cursor             = null;
    
        boolean bTransactionStarted = false;
        boolean bReturn             = false;

        try
        {
            Log.d(TAG, "synchronizeSmsToDB() START");
            
            Log.d(TAG, "LastSyncTime: " + ClxSimpleDateFormat.formatCL(getContext(), m_lLastSync) + " (" + m_lLastSync + ")" );
            
            String[] proj = new String[] { Sms._ID,
                                           Sms.THREAD_ID,
                                           Sms.ADDRESS,
                                           Sms.DATE,
                                           Sms.DATE_SENT,
                                           Sms.BODY             };

            String sSelection = null;
            String[] sSelectionArgs = null;

            if(m_lLastSync > 0)
            {
                // SMS dates are in milliseconds and compare with m_lLastSync directly; using >=
                // keeps a message stamped exactly at the bound, and any repeat is dropped later by
                // isSMSInDB.
                sSelection = Sms.ADDRESS + " NOT NULL AND length(" + Sms.ADDRESS + ")>0 AND " + Sms.DATE + ">=?";
                sSelectionArgs = new String[] { Long.toString(m_lLastSync) };
            }
            else
                sSelection = Sms.ADDRESS + " NOT NULL AND length(" + Sms.ADDRESS + ")>0";

            // Get all sms within date range
            cursor = m_cContentResolver.query(Sms.CONTENT_URI, proj, sSelection, sSelectionArgs, "date");
    
            if(cursor != null)
            {
                // *** Go through each message in time order ***
                int   PROGRESS     = 0;
                // The total counts every row returned, including those skipped below, so progress
                // reaches it even when nothing is inserted.
                int   nMessages    = cursor.getCount();
                if(cursor.moveToFirst() == true)
                {
                    do
                    {
                        // Report progress
                        ++PROGRESS;
                        
                        // Breaking here still lets bReturn become true below; synchronizeToDB
                        // rejects the run through m_bCancel instead.
                        if(m_bCancel == true)
                            break;
                        
                        // Send progress
                        if(m_cSmsMmsSyncProgressListener != null)
                            m_cSmsMmsSyncProgressListener.onProgressSMS(PROGRESS, nMessages);
                        
                        // Column indexes follow proj: 0 id, 1 thread, 2 address, 3 date, 4 date
                        // sent, 5 body.
                        String sAddress = cursor.getString(2);
                        String sBody    = cursor.getString(5);
                        long   lDate    = cursor.getLong(3);
                        // A zero received date falls back to the sent date; if both are zero,
                        // addSmsToDB refuses the row.
                        if(lDate == 0)
                            lDate = cursor.getLong(4);

                        long   lThreadId  = cursor.getLong(1);
                        long   lId        = cursor.getLong(0);

                        // If already stored in the DB then skip it
                        if(isSMSInDB(lId) == true)
                        {
                            Log.d(TAG, "Skipping SMS since already in DJO DB: " + sAddress + " (" + lId + ")");
                            // In a do-while, continue jumps to the moveToNext test, so skipped
                            // rows still advance the cursor.
                            continue;
                        }

                        // Make sure that this record should be synced based on the collect SMS settings
                        if(isRecordSyncable(sAddress) == false)
                        {
                            Log.d(TAG, "Skipping SMS since record not syncable: " + sAddress + " (" + lId + ")");
                            continue;
                        }

                        // The transaction is opened on the first row that will be inserted and
                        // ended in finally, so a pass with nothing to add never opens one.
                        if(bTransactionStarted == false)
                        {
                            App.DB.beginTransaction();
                            bTransactionStarted = true;
                        }
                        
                        addSmsToDB(lId, lThreadId, lDate, sAddress, sBody);
                                                
                        m_bChangesLastSync = true;
                    } while (cursor.moveToNext() == true);
                }

                cursor.close();
                cursor = null;
                bReturn = true;
            }

        }
        catch (Exception e) 
        {
            Log.e(TAG, "synchronizeSmsToDB()", e);
        }
        finally
        {
            if(cursor != null)
                cursor.close();

            // endTransaction runs on every exit path once a transaction has begun, including after
            // an exception.
            if(bTransactionStarted == true)
                App.DB.endTransaction();
        }
    
        Log.d(TAG, "synchronizeSmsToDB() END (" + bReturn + ")");
        return bReturn;
    }
    
    /**
     * Same shape as the SMS pass, but MMS rows carry no address, so the address comes from the
     * message's addr rows and the text and attachments from its parts.
     */
    private boolean synchronizeMmsToDB()
    {
        if(App.DB == null)
        {
            Log.d(TAG, "synchronizeMmsToDB() failed, database not open");
            return false;
        }
        
        if(m_cContentResolver == null)
        {
            Log.d(TAG, "synchronizeMmsToDB() failed, invalid ContentResolver");
            return false;
        }
        
        Cursor cursor             = null;
    
        boolean bTransactionStarted = false;
        boolean bReturn             = false;

        int   PROGRESS     = 0;
        int   nMessages    = 0;
        
        try
        {
            Log.d(TAG, "synchronizeMmsToDB() START");
    
            Log.d(TAG, "LastSyncTime: " + ClxSimpleDateFormat.formatCL(getContext(), m_lLastSync) + " (" + m_lLastSync + ")" );

            String[] proj = new String[] { Mms._ID,
                                           Mms.THREAD_ID,
                                           Mms.DATE,
                                           Mms.DATE_SENT,
                                           Mms.SUBJECT,
                                           Mms.SUBJECT_CHARSET       };

            String sSelection = null;
            String[] sSelectionArgs = null;
            
            if(m_lLastSync > 0)
            {
                // Mms.DATE is in seconds while the last sync time is in milliseconds
                sSelection     = Mms.DATE + ">=?";
                // Integer division drops the milliseconds: a bound of 1,500,000,123,456 ms becomes
                // 1,500,000,123 s, so messages from that same second are read again and then
                // filtered out by isMMSInDB.
                sSelectionArgs = new String[] { Long.toString(m_lLastSync / 1000) };
            }

            cursor = m_cContentResolver.query(Mms.CONTENT_URI, proj, sSelection, sSelectionArgs, "date");
    
            if(cursor != null)
            {
                // *** Go through each message in time order ***
                if(cursor.moveToFirst() == true)
                {
                    // Set only when a first row exists, so the total stays 0 for an empty result.
                    nMessages = cursor.getCount();
                    do
                    {
                        // Report progress
                        ++PROGRESS;
                        
                        if(m_bCancel == true)
                            break;
                        
                        // Send progress
                        if(m_cSmsMmsSyncProgressListener != null)
                            m_cSmsMmsSyncProgressListener.onProgressMMS(PROGRESS, nMessages);
                        
                        String sSubject = cursor.getString(4);
                        String sBody = cursor.getString(5);
                        
                        // Falls back to the sent date when the date is zero; the threshold test
                        // below then treats any value under 10,000,000,000 as seconds, so
                        // 1,500,000,000 becomes 1,500,000,000,000, the millisecond unit used by
                        // History and m_lLastSync.
                        long   lDate    = cursor.getLong(2);
                        if(lDate == 0)
                            lDate = cursor.getLong(3);
                        
                        long   lThreadId  = cursor.getLong(1);
                        long   lId        = cursor.getLong(0);

                        // Mms.DATE is represented in seconds, so convert to milliseconds
                        if(lDate < 10000000000L)
                            lDate *= 1000;
                            
                        // If already stored in the DJO DB then skip it
                        if(isMMSInDB(lId) == true)
                        {
                            Log.d(TAG, "Skipping MMS since already in DJO DB: (" + lId + ")");
                            continue;
                        }
                        
                        // At this level use the MMS address if possible
                        String sAddress = getMmsAddress(lId);

                        // Make sure that this record should be synced based on the collect SMS settings
                        if(isRecordSyncable(sAddress) == false)
                        {
                            Log.d(TAG, "Skipping MMS since record not syncable: " + sAddress + " (" + lId + ")");
                            continue;
                        }
                        
                        if(bTransactionStarted == false)
                        {
                            App.DB.beginTransaction();
                            bTransactionStarted = true;
                        }
                        
                        // The address found above is passed on, so getMmsPartInfo does not query
                        // the addr rows again unless it is null.
                        addMmsToDB(lId, lThreadId, lDate, sAddress);
                        
                        m_bChangesLastSync = true;
                    } while (cursor.moveToNext() == true);
                }

                cursor.close();
                cursor = null;
                // True even after a cancel broke the loop; cancellation is judged by
                // synchronizeToDB.
                bReturn = true;
            }

        }
        catch (Exception e) 
        {
            Log.e(TAG, "synchronizeMmsToDB()", e);
        }
        finally
        {
            if(cursor != null)
                cursor.close();

            if(bTransactionStarted == true)
                App.DB.endTransaction();
        }
        
        Log.d(TAG, "synchronizeMmsToDB() END (" + bReturn + ")");
        return bReturn;
    }

    /**
     * Returns true if the SMS with this native id is already in the History table
     */
    private boolean isSMSInDB(long lId)
    {
        // The SMS_MMS_TYPE_SMS and SMS_MMS_TYPE_MMS passed here must match the smsMmsType stored by addSmsToDB and addMmsToDB.
        // SMS and MMS ids come from separate provider tables, so the id alone does not identify a
        // row.
        return isSMSMMSInDB(lId, History.SMS_MMS_TYPE_SMS);
    }
    /**
     * MMS counterpart of isSMSInDB, matching the smsMmsType written by addMmsToDB.
     */
    private boolean isMMSInDB(long lId)
    {
        return isSMSMMSInDB(lId, History.SMS_MMS_TYPE_MMS);
    }
    
    /**
     * Implementation for isSMSInDB() and isMMSInDB()
     * 
     * @param lId
     * @param nSMSMMSType 1 for SMS, 2 for MMS
     * @return
     */
    private boolean isSMSMMSInDB(long lId, int nSMSMMSType)
    {
        // With no open database the message is reported as absent.
        if(App.DB == null)
            return false;

        boolean bReturn = false;
        // Any matching row counts, so a message stored more than once still reads as present; the
        // id and type go in as selection arguments rather than being spliced into the SQL text.
        Cursor cur = History.getHistory(new String[]{ "_id" }
                                       ,"nativeId=? AND smsMmsType=?"
                                       ,new String[]{Long.toString(lId), Long.toString(nSMSMMSType) }
                                       ,null);
        if(cur != null)
        {
            if(cur.moveToFirst() == true)
                bReturn = true;
            cur.close();
        }
        
        return bReturn;
    }


    /**
     * Builds one History row for an SMS and inserts it, returning true only when History.insert
     * gives a positive id. A missing address, an empty body or a zero date is refused before any
     * database work.
     */
    private boolean addSmsToDB(long lId, long lThreadId, long lDate, String sAddress, String sBody)
    {
        if(App.DB == null)
        {
            Log.d(TAG, "addSmsToDB() failed, database not open");
            return false;
        }
        
        if( (sAddress == null) || (sAddress.length() == 0) )
        {
            Log.d(TAG, "addSmsToDB() failed, no address");
            return false;
        }
        
        if( (sBody == null) || (sBody.length() == 0) )
        {
            Log.d(TAG, "addSmsToDB() failed, no body");
            return false;
        }
        
        if(lDate == 0)
        {
            Log.d(TAG, "addSmsToDB() failed, no date");
            return false;
        }
        
        boolean bReturn = false;
        try 
        {
            ContentValues cv = new ContentValues();

            // Associate by phone number with contacts from the Contact list if this is an existing contact
            fillContentValuesByAddress(sAddress, cv);
            
            // The note keeps the full body, while the subject is the formatted address followed by
            // at most 10 leading characters of the body.
            String sPartialSubject = getPartialSubject(sBody);
            String sDescription    = sBody;
            String sSubject        = buildSubject(sAddress, sPartialSubject);
            
            cv.put("duration",    0);
            cv.put("timeStamp",   lDate);
            // nativeId together with smsMmsType is what isSMSMMSInDB looks up to skip this message
            // on later syncs.
            cv.put("nativeId",    lId);
            cv.put("type",        History.TYPE_SMS_MMS);
            // recordType 7, type and smsMmsType must stay equal to the values deleteAllSMS selects
            // on, or these rows can no longer be removed there.
            cv.put("recordType",  (short) 7);
            cv.put("smsMmsType",  History.SMS_MMS_TYPE_SMS);
            cv.put("smsThreadId", lThreadId);
            cv.put("note",        sDescription);
            cv.put("subject",     sSubject);
            // Wall-clock time of the insert, unlike timeStamp, which holds the message date.
            cv.put("modifiedHH",  System.currentTimeMillis());

            // Insert the SMS/MMS record
            long lNewID = History.insert(cv);
            if(lNewID > 0)
            {
                bReturn = true;
                Log.d(TAG, "addSmsToDB() succeeded (" + sAddress + ", " + lDate + ", " + lNewID + ")");
            }
            else
                Log.d(TAG, "addSmsToDB() failed (" + sAddress + ", " + lDate + ")");
        } 
        catch (Exception e) 
        {
            Log.e(TAG, "addSmsToDB()", e);
        }
        
        return bReturn;
    }
    
    /**
     * Reads every part of one MMS: a text/plain part supplies the text, and a later one replaces
     * an earlier one; application/smil parts and parts with no content type are skipped; every
     * other part becomes an attachment entry. Returns null only when there is no resolver, and a
     * failed part query still yields an object with null text and an empty attachment list.
     */
    private MmsPartInfo getMmsPartInfo(long lId, String sAddress)
    {
        if(m_cContentResolver == null)
        {
            Log.d(TAG, "getMmsPartInfo() failed, invalid ContentResolver");
            return null;
        }
        
        String   sText        = null;
        String   sFileName    = null;

        ArrayList<MmsAttachmentInfo> arrMmsAttachmentInfo = new ArrayList<MmsAttachmentInfo>();
        MmsAttachmentInfo mmsAttachmentInfo;
        
        final String[] PROJECTION  = new String[] { BaseColumns._ID,
                                                    Part.CONTENT_TYPE,
                                                    Part._DATA,
                                                    Part.TEXT,
                                                    Part.CONTENT_LOCATION };
        
        String sCondition          = MMS_PART_ID + "=?";
        String[] sConditionArgs    = { Long.toString(lId) };
     
        Cursor cursor = m_cContentResolver.query(Uri.parse(MMS_PART_URI), PROJECTION, sCondition, sConditionArgs, null);
        if(cursor != null)
        {
            String sContentType = null;
            
            if(cursor.moveToFirst() == true)
            {
                do
                {
                    // A null content type reaches the do-while test through continue, so the
                    // cursor still advances.
                    sContentType = cursor.getString(1);
                    if(sContentType == null)
                        continue;
                    
                    if(sContentType.equalsIgnoreCase("text/plain") == true)
                        sText = cursor.getString(3);
                    else if(sContentType.equalsIgnoreCase("application/smil") == false)
                    {
                        mmsAttachmentInfo = new MmsAttachmentInfo();
                        
                        sFileName = cursor.getString(2);
                        // Column indexes follow PROJECTION: 0 part id, 1 content type, 2 data
                        // path, 3 text, 4 content location.
                        mmsAttachmentInfo.DATA_ID    = cursor.getLong(0);
                        mmsAttachmentInfo.FileName   = cursor.getString(4);
                        arrMmsAttachmentInfo.add(mmsAttachmentInfo);
                    }
                }
                while(cursor.moveToNext() == true);
            }

            cursor.close();
            cursor = null;
        }
        
        MmsPartInfo mmsPartInfo = new MmsPartInfo();
        mmsPartInfo.ID          = lId;
        mmsPartInfo.Text        = sText;
        mmsPartInfo.Attachments = arrMmsAttachmentInfo;
        
        // If the passed in address is valid then just use it, otherwise look it up
        mmsPartInfo.Address = sAddress;
        // A null address triggers the same lookup used by the MMS pass.
        if(mmsPartInfo.Address == null)
            mmsPartInfo.Address = getMmsAddress(lId);
        
        return mmsPartInfo;
    }
    
    /**
     * Looks up the MMS address
     * 
     * @param lId
     * @return
     */
    private String getMmsAddress(long lId)
    {
        // Prefers the address of the type named TO; when that matches this device's own number or
        // the placeholder token, the address of the type named FROM is returned instead, which may
        // be null. A missing TO address yields null without trying FROM.
        String sAddress = getMmsAddress(lId, MMS_ADDR_TYPE_TO);
        
        // If the TO address is the current device phone number then use the FROM address
        if(isDevicePhoneNumber(sAddress) == true)
            sAddress = getMmsAddress(lId, MMS_ADDR_TYPE_FROM);
        
        return sAddress;
    }
    
    /**
     * Returns the address of the first addr row of the MMS whose type equals nType, or null when
     * no row matches or the query gives no cursor. The query targets the message's own addr
     * sub-URI and also filters on its message id.
     */
    private String getMmsAddress(long lId, int nType)
    {
        String   sAddress     = null;
        
        String sMmsId              = Long.toString(lId);
        String[] sConditionArgs    = { sMmsId };
        String[] proj              = new String[] { Mms.Addr.ADDRESS,          // 0
                                                    Mms.Addr.TYPE              // 1
                                                  };
        
        String sCondition          = Mms.Addr.MSG_ID + "=?";
        
        Uri AddressUri = Uri.withAppendedPath(Uri.withAppendedPath(Mms.CONTENT_URI, sMmsId), "addr");
        Cursor adCursor = m_cContentResolver.query(AddressUri, proj, sCondition, sConditionArgs, null);

        if(adCursor != null)    
        {
            if(adCursor.moveToFirst())
            {
                do
                {
                    // Use the first address of the requested type
                    int nTypeCursor = adCursor.getInt(1);
                    if(nType == nTypeCursor)
                    {
                        sAddress = adCursor.getString(0);
                        break;
                    }
                }
                while(adCursor.moveToNext() == true);
            }

            adCursor.close();
            adCursor = null;
        }

        return sAddress;
    }

    /**
     * Inserts the History row for one MMS, then copies each attachment part to local storage and
     * records it against the new row. Returns true when the History row was inserted, whether or
     * not any attachment was copied. An MMS with no text part is still stored, with a null note
     * and a subject made only of the formatted address.
     */
    private boolean addMmsToDB(long lId, long lThreadId, long lDate, String sAddress)
    {
        ContentValues cv = new ContentValues();
        
        boolean   bReturn    = false;
        long      lNewID     = 0;
        // One timestamp is shared by the History row and all of its attachment rows.
        long      lTimeStamp = System.currentTimeMillis();
        
        try 
        {
            MmsPartInfo mmsPartInfo = getMmsPartInfo(lId, sAddress);
            if(mmsPartInfo == null)
            {
                Log.d(TAG, "addMmsToDB() failed to retrieve mms part info");
                // Returned before any database write, so no row is left for this message.
                return false;
            }
            
            // Associate by phone number with contacts from the Contact list if this is an existing contact
            fillContentValuesByAddress(mmsPartInfo.Address, cv);
            
            String sPartialSubject = getPartialSubject(mmsPartInfo.Text);
            String sDescription    = mmsPartInfo.Text;
            String sSubject        = buildSubject(mmsPartInfo.Address, sPartialSubject);
            
            cv.put("duration",    0);
            // lDate is already in milliseconds here, converted by the MMS pass.
            cv.put("timeStamp",   lDate);
            cv.put("nativeId",    lId);
            cv.put("type",        History.TYPE_SMS_MMS);
            cv.put("recordType",  (short) 7);
            cv.put("smsMmsType",  History.SMS_MMS_TYPE_MMS);
            cv.put("smsThreadId", lThreadId);
            cv.put("note",        sDescription);
            cv.put("subject",     sSubject);
            cv.put("modifiedHH",  lTimeStamp);

            // Insert the SMS/MMS record
            lNewID = History.insert(cv);
            if(lNewID > 0)
            {
                bReturn = true;
                Log.d(TAG, "addMmsToDB() succeeded (" + mmsPartInfo.Address + ", " + lDate + ", " + lNewID + ")");
            }
            else
                Log.d(TAG, "addMmsToDB() failed (" + mmsPartInfo.Address + ", " + lDate + ")");
                
            // Now add the attachments
            if(bReturn == true)
            {
                // Attachments are written only after the History row exists, because each
                // attachment row needs lNewID as its recordID.
                if( (mmsPartInfo.Attachments != null) && (mmsPartInfo.Attachments.size() > 0) )
                {
                    // Loop through the attachments for this record
                    long   lDataId = 0;
                    for (MmsAttachmentInfo mmsAttachmentInfo : mmsPartInfo.Attachments) 
                    {
                        // Load the binary contents onto the local storage system and then create an attachment
                        if(getMmsBinaryData(mmsAttachmentInfo) == true)
                        {
                            // The file and name columns both get the same value derived from the
                            // local file path.
                            ContentValues cvAttachments = new ContentValues();
                            cvAttachments.put("file",       CL_Tables.Attachment.getRelativePathFromFile(mmsAttachmentInfo.AttachmentFileName));
                            cvAttachments.put("name",       CL_Tables.Attachment.getRelativePathFromFile(mmsAttachmentInfo.AttachmentFileName));
                            cvAttachments.put("size",       CL_Tables.Attachment.getFileSize(mmsAttachmentInfo.AttachmentFileName));
                            cvAttachments.put("modifiedHH", lTimeStamp);
                            // recordType 7 with recordID ties the attachment to the History row;
                            // updateHasAttachment below uses the same pair.
                            cvAttachments.put("recordType", (short) 7);
                            cvAttachments.put("recordID",   lNewID);
                            cvAttachments.put("crc",        CL_Tables.Attachment.getCRCFromFile(mmsAttachmentInfo.AttachmentFileName));
                            lDataId = App.DB.insertAttachment(cvAttachments);

                            // Runs after each copied attachment, so a message whose copies all
                            // fail never has this flag set here.
                            App.DB.updateHasAttachment(7, lNewID, true);
                        }
                    }
                    
                    // Called once per message that has attachment parts, after the loop, even when
                    // no file was copied.
                    App.DB.updateAttachmentsMasterID();
                    
                    if(lDataId > 0)
                        Log.d(TAG, "addMmsToDB() added attachments (" + mmsPartInfo.Attachments.size() + " attachments)");
                    else
                        Log.d(TAG, "addMmsToDB() failed to add attachment");
                }
            }
        } 
        catch (Exception e) 
        {
            Log.e(TAG, "addMmsToDB()", e);
        }
        
        return bReturn;
    }
    
    /**
     * Strips parentheses, hyphens and spaces, then trims and lower-cases, so '(555) 010-0199' and
     * '555 010 0199' both become '5550100199'; a leading '+' and any other characters are kept.
     * Null passes through unchanged.
     */
    private String normalizeAddress(String sAddress)
    {
        if(sAddress != null)
        {
            sAddress = sAddress.replace("(", "");
            sAddress = sAddress.replace(")", "");
            sAddress = sAddress.replace("-", "");
            sAddress = sAddress.replace(" ", "");
            sAddress = sAddress.trim();
            sAddress = sAddress.toLowerCase();
        }
        return sAddress;
    }
    
    /**
     * Looks up the contact for a phone address and returns the History column values to copy from
     * it, or null when none is found. The address is normalized first, and the result is cached
     * under that key. When several contacts share the number, only the first id returned is used.
     */
    private ContentValues findContactByAddress(String sAddress)
    {
        sAddress = normalizeAddress(sAddress);

        ContentValues cvReturn = m_hashAddressData.get(sAddress);
        // containsKey tells a cached miss, a key present with a null value, apart from an address
        // never looked up.
        if( (cvReturn == null) && (m_hashAddressData.containsKey(sAddress) == false) )
        {
            long lContactId = 0L;
            ArrayList<Long> arrContactIds = App.DB.findContactByPhone(sAddress);
            if( (arrContactIds != null) && (arrContactIds.size() > 0) )
                lContactId = arrContactIds.get(0);

            // If a contact was found for the specified phone number then set those details on the contact otherwise leave the message blank
            String sContactName = null;
            String sCategory = null;
            String sMultiCategory = null;
            int nPrivate = 0;
            if(lContactId > 0)
            {
                Cursor cur = App.DB.getContact(lContactId);
                // If getContact gives no cursor, nothing is cached, so the same address is looked
                // up again on its next message.
                if(cur != null)
                {
                    if(cur.moveToFirst() == true)
                    {
                        // Use the primary name column, falling back to the alternate one
                        sContactName  = cur.getString(102);
                        if( (sContactName == null) || (sContactName.length() == 0) )
                            sContactName = cur.getString(77);
    
                        sCategory = cur.getString(1);
                        sMultiCategory = cur.getString(127);
                        nPrivate = cur.getInt(128);
                    }
                    cur.close();
                    
                    // Built even when the cursor has no first row, in which case category and
                    // multiCategory are null and private is 0, but the contact id is still stored.
                    cvReturn = new ContentValues();
                    cvReturn.put("category", sCategory);
                    cvReturn.put("multiCategory", sMultiCategory);
                    cvReturn.put("private", nPrivate);
                    if(lContactId != 0)
                        cvReturn.put("contactIds", CL_Tables.normalizeList(Long.toString(lContactId)));
                    // contactNames is added only for a non-empty name; otherwise the key is absent
                    // from the cached values.
                    if( (sContactName != null) && (sContactName.length() > 0) )
                        cvReturn.put("contactNames", CL_Tables.normalizeList(sContactName));
    
                    m_hashAddressData.put(sAddress, cvReturn);
                }
            }
            else
                m_hashAddressData.put(sAddress, null);
        }
        
        return cvReturn;
    }
    
    /**
     * Copies the cached contact values for the address into cv and returns whether a contact was
     * found. Both add methods call it before putting their own columns, so any key they put
     * afterwards takes precedence.
     */
    private boolean fillContentValuesByAddress(String sAddress, ContentValues cv)
    {
        boolean bReturn = false;
        ContentValues cvReturns = null;
        
        cvReturns = findContactByAddress(sAddress);
        if(cvReturns != null)
        {
            cv.putAll(cvReturns);
            bReturn = true;
        }
        
        return bReturn;
    }

    /**
     * Copies one attachment part into the attachments storage folder and returns true once
     * Utility.streamToFile reports success. A null info, a zero part id or an empty content
     * location is refused before any I/O.
     */
    private boolean getMmsBinaryData(MmsAttachmentInfo mmsAttachmentInfo)
    {
        boolean bReturn = false;
        
        if(mmsAttachmentInfo == null)
        {
            Log.d(TAG, "getMmsBinaryData() invalid mmsPartInfo");
            return bReturn;
        }
        
        if(mmsAttachmentInfo.DATA_ID == 0)
        {
            Log.d(TAG, "getMmsBinaryData() invalid data id");
            return bReturn;
        }
        
        if( (mmsAttachmentInfo.FileName == null) || (mmsAttachmentInfo.FileName.length() == 0) )
        {
            Log.d(TAG, "getMmsBinaryData() invalid file name");
            return bReturn;
        }

        try 
        {
            // For DATA_ID 42 and content location 'images/pic.jpg', the base name is 'pic.jpg' and
            // the requested path ends in 'mms_42_pic.jpg'; whatever getUniqueAttachmentFileName
            // returns for it is the destination.
            String sPartFileName = new File(mmsAttachmentInfo.FileName).getName();
            String sAttachmentFileName = ClSqlDatabase.getUniqueAttachmentFileName(App.getStorageLocationAttachments(m_cContext) + "mms_" + mmsAttachmentInfo.DATA_ID + "_" + sPartFileName);
            // Stored before the copy so addMmsToDB can read the final path once this method
            // returns true.
            mmsAttachmentInfo.AttachmentFileName = sAttachmentFileName;

            // The content is read through the provider by appending the part _id to the part URI,
            // not from the part's data column.
            InputStream istrm = m_cContentResolver.openInputStream(Uri.parse(MMS_PART_URI + Long.toString(mmsAttachmentInfo.DATA_ID)));
            if(istrm != null)
            {
                if(Utility.streamToFile(sAttachmentFileName, istrm) == true)
                    bReturn = true;
                
                istrm.close();
            }
        } 
        catch (Exception e) 
        {
            Log.e(TAG, "getMmsBinaryData() openInputStream()", e);
        }
        
        return bReturn;
    }
    
    /**
     * Returns true if this is the device phone number
     * 
     * @param sAddress
     * @return
     */
    private boolean isDevicePhoneNumber(String sAddress)
    {
        // With no device number, even the placeholder token below gives false, so getMmsAddress
        // keeps the TO address.
        if(m_sDevicePhoneNumber == null)
            return false;
        if(sAddress == null)
            return false;
        
        boolean bReturn = false;
        
        // Normalized the same way as m_sDevicePhoneNumber in loadSettings, so punctuation and
        // spacing differences do not block a match.
        sAddress = normalizeAddress(sAddress);
        
        if(sAddress.equalsIgnoreCase(m_sDevicePhoneNumber) == true)
            bReturn = true;          

        // Treat the placeholder address token as the device's own number
        if(sAddress.equalsIgnoreCase("insert-address-token") == true)
            bReturn = true;          
        
        return bReturn;
    }

    /**
     * Returns true is any of the categories are contained in the SyncSMS List
     * 
     * @param sList
     * @return
     */
    private boolean isCategoriesSyncable(String sList)
    {
        // Only mode 3 fills the map, so in other modes every list is rejected here.
        if(m_hashSyncSMSCategories == null)
            return false;
        
        // Each category is upper-cased to match the keys built in loadSettings, and the first
        // match returns true. When listToArray returns null, the contact is treated as unfiled and
        // matches only if '-' was selected.
        String[] arrSort = CL_Tables.listToArray(sList, ";");
        if(arrSort != null)
        {
            for (String element : arrSort) 
            {
                if(m_hashSyncSMSCategories.containsKey(element.toUpperCase()) == false)
                    continue;
                
                return true;
            }
        }
        else
        {
            // Look for Unfiled
            if(m_hashSyncSMSCategories.containsKey("") == true)
                return true;
        }
        
        return false;
    }

    /**
     * Returns true if the record should be sync'd based on the collect SMS settings
     * 
     * @param sAddress The address from either SMS or MMS
     * @return True if the record is syncable, false otherwise
     */
    private boolean isRecordSyncable(String sAddress)
    {
        // Modes follow the collectSMS preference: 1 accepts every address, 2 needs a contact found
        // by findContactByAddress, 3 also needs one of that contact's multiCategory entries to be
        // selected, and any other value rejects every message. Modes 2 and 3 fill the contact
        // cache as a side effect.
        boolean bReturn = true;
        ContentValues cvContact;
        
        if(m_lCollectSMS == 1L)
        {
            // Always return true
        }
        else if(m_lCollectSMS == 2L)
        {
            cvContact = findContactByAddress(sAddress);
            if(cvContact != null)
                bReturn = true;
            else
                bReturn = false;
        }
        else if(m_lCollectSMS == 3L)
        {
            cvContact = findContactByAddress(sAddress);
            if(cvContact != null)
            {
                String sCategories = cvContact.getAsString("multiCategory");
                bReturn = isCategoriesSyncable(sCategories);
            }
            else
                bReturn = false;
        }
        else
            bReturn = false;

        return bReturn;
    }

    /**
     * Deletes all SMS History from the current CLX database
     */
    public void deleteAllSMS()
    {
        Log.d(TAG, "deleteAllSMS()");
        
        // The values 7, TYPE_SMS_MMS and SMS_MMS_TYPE_SMS match recordType, type and smsMmsType as written by addSmsToDB.
        String sSelection      = "recordType=? AND type=? AND smsMmsType=? AND nativeId NOT NULL AND length(nativeId)>0";
        String[] sSelectionArgs = { Long.toString(7L), Long.toString(History.TYPE_SMS_MMS), Long.toString(History.SMS_MMS_TYPE_SMS) };
        
        // Only rows with a non-empty nativeId are removed, so rows of the same type without a
        // native id are kept. The reset sync time makes the next synchronizeToDB read the whole
        // provider again, and messages of the other kind that remain are skipped by the native-id
        // check.
        App.DB.delete(History.CONTENT_URI, sSelection, sSelectionArgs);

        // Reset the last SMS sync date
        App.setPrefLong("lastSMSSync", 0L);
    }

    /**
     * Deletes all MMS History from the current CLX database
     */
    public void deleteAllMMS()
    {
        Log.d(TAG, "deleteAllMMS()");
        
        // The values 7, TYPE_SMS_MMS and SMS_MMS_TYPE_MMS match recordType, type and smsMmsType as written by addMmsToDB.
        String sSelection      = "recordType=? AND type=? AND smsMmsType=? AND nativeId NOT NULL AND length(nativeId)>0";
        String[] sSelectionArgs = { Long.toString(7L), Long.toString(History.TYPE_SMS_MMS), Long.toString(History.SMS_MMS_TYPE_MMS) };
        
        // This also clears lastSMSSync, so after deleting only MMS the next sync rescans SMS too
        // and relies on isSMSInDB to skip the rows already stored.
        App.DB.delete(History.CONTENT_URI, sSelection, sSelectionArgs);

        // Reset the last SMS sync date
        App.setPrefLong("lastSMSSync", 0L);
    }

    /**
     * Deletes all SMS and MMS History from the current CLX database
     */
    public void deleteAllSMSMMS()
    {
        // Each call resets the sync time, so the order of the two calls does not change the
        // result.
        deleteAllSMS();
        deleteAllMMS();
    }

    /**
     * Force the current sync to cancel
     */
    public void cancel()
    {
        Log.d(TAG, "cancel()");
        // Only sets the flag; a running pass notices it at its next row, after finishing the
        // current row's insert.
        m_bCancel = true;
    }
    
    /**
     * Returns <= 10 characters of the first portion of the sBody text message, this should not break in the middle of a word
     * 
     * @param sBody
     * @return
     */
    private String getPartialSubject(String sBody)
    {
        // Scans back from index 10 to 0 for the first whitespace, '.', ',', '!' or '?' and cuts
        // just before it. For 'Hello there friend', index 10 is 'e' and the scan stops at the
        // space at index 5, giving 'Hello'. A body with none of these characters in its first 11
        // is cut to its first 10. Bodies of 10 or fewer characters are kept whole, the result is
        // trimmed, and null or empty input gives null.
        String sPartial = null;
        
        if(sBody != null)
        {
            if(sBody.length() > 0)
            {
                if(sBody.length() <= 10)
                    sPartial = sBody;
                else
                {
                    // Find a whitespace because trying to break on a word
                    for(int ndx = 10; ndx >= 0; --ndx)
                    {
                        // A break at index 10 itself keeps all 10 preceding characters, while a
                        // break at index 0 gives an empty string.
                        if( (Character.isWhitespace(sBody.charAt(ndx)) == true) || (sBody.charAt(ndx) == '.') 
                              || (sBody.charAt(ndx) == ',') || (sBody.charAt(ndx) == '!') || (sBody.charAt(ndx) == '?') )
                        {
                            sPartial = sBody.substring(0, ndx);
                            break;
                        }
                    }

                    if(sPartial == null)
                        sPartial = sBody.substring(0, 10);
                }
                
                sPartial = sPartial.trim();
            }
        }
        
        return sPartial;
    }
    
    /**
     * Joins the phone number formatted by ContactEditActivity.formatPhone with the partial
     * subject, adding a space only when both are non-empty. A null formatted phone counts as
     * empty, so the result can be only the partial subject, only the phone, or an empty string.
     */
    private String buildSubject(String sAddress, String sPartialSubject)
    {
        String sFormattedPhone = ContactEditActivity.formatPhone(sAddress);
        if(sFormattedPhone == null)
            sFormattedPhone = "";
    
        String sSubject = sFormattedPhone;
        if( (sPartialSubject != null) && (sPartialSubject.length() > 0) )
        {
            if(sFormattedPhone.length() > 0)
                sSubject += " ";
            
            sSubject += sPartialSubject;
        }
        
        return sSubject;
    }

    private Context getContext()
    {
        return m_cContext;
    }

    /**
     * Callbacks run on whichever thread calls synchronizeToDB. Progress counts start at 1 for the
     * first row, and the total is the full cursor count including skipped rows; onComplete is
     * called once at the end of each synchronizeToDB that got past its database and resolver
     * checks.
     */
    public interface SmsMmsSyncProgressListener
    {
        public void onProgressSMS(int nCurrentRecord, int nTotalRecords);
        public void onProgressMMS(int nCurrentRecord, int nTotalRecords);
        public void onComplete();
    }
    
    /**
     * Null turns off every progress and completion callback; each pass reads the field again at
     * every row.
     */
    private SmsMmsSyncProgressListener m_cSmsMmsSyncProgressListener = null;

    /**
     * Returns true if sync changed the History database
     * 
     * @return
     */
    public boolean isSyncChanged()
    {
        // Reflects only the most recent synchronizeToDB, since the flag is cleared at its start.
        return m_bChangesLastSync;
    }

    /**
     * Sets the SmsMmsSyncProgressListener which will allow the caller to report progress to the UI thread
     * 
     * @param cSmsMmsSyncProgressListener
     */
    public void setSmsMmsSyncProgressListener(SmsMmsSyncProgressListener cSmsMmsSyncProgressListener)
    {
        // Passing null removes the listener; a replacement takes effect at the next row of a
        // running pass.
        m_cSmsMmsSyncProgressListener = cSmsMmsSyncProgressListener;
    }
}
