package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudSync
{
	private boolean    m_bDeviceChanged      = false; //True if we detect changes made on the device
	private boolean    m_bCloudChanged       = false; //True if we detect changes made in the cloud

    /**
     * Static, so counts are shared across instances until initialize() resets them.
     */
    public static int iContactChangesFromCloud  = 0;
    public static int iCalendarChangesFromCloud = 0;
    public static int iTaskChangesFromCloud     = 0;
    protected Hashtable<Long, Boolean> m_hashChangedLinkedContactIds = new Hashtable<Long, Boolean>();
    
    private String   m_sURL     = null;
    private String   m_sSession = null;
    
    private static final int m_iTypes[];
    /**
     * One sync flag per entry of m_iTypes, by position.
     */
    private int m_iSync[] = {1, 1, 1, 1, 1, 1};
    
	private Hashtable<Long, Boolean> m_mapSyncedAutoidA = null;
	private Hashtable<Long, Boolean> m_mapSyncedAutoidD = null;
	private Hashtable<Long, Boolean> m_mapSyncedAutoidT = null;
	private Hashtable<Long, Boolean> m_mapSyncedAutoidM = null;
	private Hashtable<Long, Boolean> m_mapSyncedAutoidH = null;
	private Hashtable<Long, Boolean> m_mapSyncedAutoidY = null;
	
	private ArrayList<String> m_listPictures = null;
	
	private Context m_cContext = null;
	
	private boolean m_bSyncToAndroidContact  = false;
	private boolean m_bSyncToAndroidCalendar = false;
	
	private ContactsSyncInterface m_cContactsSync = null;
	private CalendarSync m_cCalendarSync     = null;
	
	private int m_iNoCategoryColor      = 0xffffffff;
    private int m_iNoCategoryColorIndex = -1;
	
	private Cursor m_cursorRecordsA  = null;
	private Cursor m_cursorRecordsD  = null;    
	private Cursor m_cursorRecordsT  = null;
	private Cursor m_cursorRecordsM  = null;
	private Cursor m_cursorRecordsH  = null;
	private Cursor m_cursorRecordsY  = null;
	
    private ContactsSync.SyncCallback m_cSyncCallbackA = null;
    private ContactsSync.SyncCallback m_cSyncCallbackD = null;
    
	public Callback m_cSyncCallback = null;
	
	private Hashtable<String, ClSqlDatabase.CategoryInfo> m_cCategories = null;
	private String m_sUserLabels[] = new String[9];
	private int    m_iUseOneCategoryForAllConduits = 0;
    
    public static interface Callback {
        void onStage(int iStage, int iPercent);
        void onComplete();
    }
    
    private static class CloudAttachmentData {
        public String AttachmentID   = null;
        public String AttachmentName = null;
        public String RecordID       = null;
        public int    RecordType     = 0;
        public long   ModifiedTime   = 0;
        public long   Size           = 0;
        public long   CRC            = 0;
    }
	
	public void initialize() {
Log.d("CloudSync", "initialize()");

	    m_mapSyncedAutoidA = new Hashtable<Long, Boolean>();
        m_mapSyncedAutoidD = new Hashtable<Long, Boolean>();
        m_mapSyncedAutoidT = new Hashtable<Long, Boolean>();
        m_mapSyncedAutoidM = new Hashtable<Long, Boolean>();
        m_mapSyncedAutoidH = new Hashtable<Long, Boolean>();
        m_mapSyncedAutoidY = new Hashtable<Long, Boolean>();
        
        m_listPictures = new ArrayList<String>();

        m_cContactsSync = ContactsSync.newInstance(m_cContext, null);
        m_cCalendarSync = new CalendarSync(m_cContext, null);
        
        m_cSyncCallbackA = new ContactsSync.SyncCallback() {
            @Override
            public void updateStatus(int stage, int count, int total) {
                int percent = 0;
                if(total > 0) {
                    // The total > 0 guard avoids division by zero. For example, 30 of 60 gives 50,
                    // halved to 25.
                    percent = (count*100)/total;
                }
                percent = percent / 2;
                if(stage == 2)
                {
                    updateDisplay(14, calculatePercent(14, percent, 100));
                }
                else if(stage == 1)
                {
                    updateDisplay(7, calculatePercent(7, percent, 100));
                }
            }

            @Override
            public void setConduit(int conduit) {
            }
        };
        
        m_cSyncCallbackD = new ContactsSync.SyncCallback() {
            @Override
            public void updateStatus(int stage, int count, int total) {
                int percent = 0;
                if(total > 0) {
                    percent = (count*100)/total;
                }
                percent = 50 + (percent / 50);
                if(stage == 12)
                {
                    updateDisplay(12, calculatePercent(14, percent, 100));
                }
                else if(stage == 11)
                {
                    updateDisplay(6, calculatePercent(7, percent, 100));
                }
            }

            @Override
            public void setConduit(int conduit) {
            }
        };
        
        // Contacts report through callback A and the calendar through callback D.
        m_cContactsSync.setSyncCallback(m_cSyncCallbackA);
        m_cCalendarSync.setSyncCallback(m_cSyncCallbackD);
        
        // Categories are keyed by upper-case name, and every lookup upper-cases first.
        m_cCategories = App.DB.getCategoryListMap(0, true);
          
        // Slots are preset to "" because fewer userfields than 9 leave the rest unfilled, and
        // updateUserLabels skips empty slots.
        for(int i = 0; i < m_sUserLabels.length; i++)
            m_sUserLabels[i] = "";
        
        //Load the user labels
        getUserLabels();

        // Resetting the cache makes each sync re-read the desktop name.
        m_iUseOneCategoryForAllConduits = 0;
        
        Cursor cursor = App.DB.getNoCategoryCursor();
        if(cursor != null)
        {
            if(cursor.moveToFirst())
            {
                // Columns are read by position: 2 is the color string and 6 is the color index.
                m_iNoCategoryColor      = CL_Tables.Categories.ColorToAndroid(cursor.getString(2));
                m_iNoCategoryColorIndex = cursor.getInt(6);
            }
            cursor.close();
        }
        
        m_bDeviceChanged = false;
        m_bCloudChanged  = false;
        m_hashChangedLinkedContactIds.clear();
        // These counters are static and shared by all instances, so each sync must zero them here.
        iContactChangesFromCloud  = 0;
        iCalendarChangesFromCloud = 0;
        iTaskChangesFromCloud     = 0;
        
        boolean bUseDejaJournal = false;
        if(App.getPrefLong("useDejaJournal", 1) == 1)
            bUseDejaJournal = true;

        // Each preference defaults to 1, so every type syncs unless turned off.
        long bSyncA = App.getPrefLong("cloudSyncA", 1);
        long bSyncD = App.getPrefLong("cloudSyncD", 1);
        long bSyncT = App.getPrefLong("cloudSyncT", 1);
        long bSyncM = App.getPrefLong("cloudSyncM", 1);
        long bSyncH = App.getPrefLong("cloudSyncH", 1);
        long bSyncY = App.getPrefLong("cloudSyncY", 1);
        // m_iSync is matched to m_iTypes by position and has 6 slots, so m_iTypes must not be
        // longer. A type letter not listed below keeps its previous flag.
        for(int i = 0; i < m_iTypes.length; i++) {
            // History syncs only when useDejaJournal is 1. Otherwise it is forced off whatever
            // cloudSyncH holds.
            if(m_iTypes[i] == 'H') m_iSync[i] = bUseDejaJournal ? (int)bSyncH : 0;
            if(m_iTypes[i] == 'A') m_iSync[i] = (int)bSyncA;
            if(m_iTypes[i] == 'D') m_iSync[i] = (int)bSyncD;
            if(m_iTypes[i] == 'T') m_iSync[i] = (int)bSyncT;
            if(m_iTypes[i] == 'M') m_iSync[i] = (int)bSyncM;
            if(m_iTypes[i] == 'Y') m_iSync[i] = (int)bSyncY;
        }
	}
	
	private void syncFromAndroidDb() {
Log.d("CloudSync", "syncFromAndroidDb() START");
	    if(m_bSyncToAndroidContact) {
Log.d("CloudSync", "syncFromAndroidDb() syncing contacts");
	        m_cContactsSync.sync(-1);
	    }
	    
	    if(m_bSyncToAndroidCalendar) {
Log.d("CloudSync", "syncFromAndroidDb() syncing calendar");
	    
	        m_cCalendarSync.sync(-1);
	    }
        
Log.d("CloudSync", "syncFromAndroidDb() END");
	}

    public void onComplete() {
Log.d("CloudSync", "onComplete()");

        //Release the cursors
        if(m_cursorRecordsA != null) {
            m_cursorRecordsA.close();
            m_cursorRecordsA = null;
        }
        
        if(m_cursorRecordsD != null) {
            m_cursorRecordsD.close();
            m_cursorRecordsD = null;
        }
        
        if(m_cursorRecordsT != null) {
            m_cursorRecordsT.close();
            m_cursorRecordsT = null;
        }
        
        if(m_cursorRecordsM != null) {
            m_cursorRecordsM.close();
            m_cursorRecordsM = null;
        }
        
        if(m_cursorRecordsH != null) {
            m_cursorRecordsH.close();
            m_cursorRecordsH = null;
        }
        
        if(m_cursorRecordsY != null) {
            m_cursorRecordsY.close();
            m_cursorRecordsY = null;
        }

        // The listener is told only after all cursors are released.
        if(m_cSyncCallback != null)
        {
            m_cSyncCallback.onComplete();
        }
    }
    
    /***************************************************************************
     * Parse the category list and add or update each category with its color
     * @param  sCategory Category names delimited by ";"
     * @param  sColorIndexList Color index and color per category (Delimited by a tab: "0:fffffffe\t2:ffcb8365")
     * @param  iAppType The conduit the categories belong to
     */
    private void addOrUpdateCategories(String sCategory, String sColorIndexList, int iAppType)
    {
        try
        {
            if(m_cCategories != null)
            {
                if(sCategory != null && sCategory.length() > 0)
                {
                    String sCategories[] = sCategory  .split(";");
                    String sColors[]     = null;
                    if(sColorIndexList != null) {
                        sColors = sColorIndexList.split("\t");
                    }
                    if(sCategories.length > 0)
                    {
                        int[] iColors = new int [sCategories.length];
                        int[] iIndex  = new int [sCategories.length];
                        for(int i = 0; i < sCategories.length; i++)
                        {
                            iColors[i] = -1;
                            iIndex[i]  = -1;
                            String[] sColorHex = null;
                            // Colors are matched to categories by position. A category with no
                            // matching tab entry starts with index and color both -1.
                            if(sColors != null && i < sColors.length) {
                                if(sColors[i] != null && sColors[i].length() > 0)
                                    sColorHex = sColors[i].split(":");
                            }
                            if(sColorHex != null && sColorHex.length == 2) {
                                // A non-numeric index throws NumberFormatException into the outer
                                // catch, which abandons this call and leaves every later category
                                // unprocessed.
                                iIndex[i] = Integer.parseInt(sColorHex[0]);
                                // -2 is the server's marker for the no-category entry and is
                                // mapped to the local index read in initialize().
                                if(iIndex[i] == -2) iIndex[i] = m_iNoCategoryColorIndex;
                                
                                // Only "fffffffe" stands for the no-category color. "ffffffff"
                                // leaves the color at -1, and 0xffffffff read as an int is also
                                // -1, so white cannot be told apart from "unset" here.
                                if(sColorHex[1].equalsIgnoreCase("ffffffff") || sColorHex[1].equalsIgnoreCase("fffffffe")) {
                                    if(sColorHex[1].equalsIgnoreCase("fffffffe"))
                                        iColors[i] = m_iNoCategoryColor;
                                }
                                else
                                    iColors[i] = CL_Tables.Categories.ColorToAndroid(sColorHex[1]);
                            }
                            
                            // -1 in either array means unresolved. Fallbacks run in order: the
                            // stored category's index and color, then the nearest palette match
                            // for a known color, then a random palette color.
                            if(iColors[i] == -1 || iIndex[i] == -1)
                            {
                                if(iIndex[i] == -1)
                                {
                                    ClSqlDatabase.CategoryInfo cat = m_cCategories.get(sCategories[i].toUpperCase());
                                    if(cat != null && cat.m_iColorIndex != -1)
                                    {
                                        iIndex[i]  = cat.m_iColorIndex;
                                        iColors[i] = cat.m_iColor;
                                    }
                                }
                                    
                                //If we didn't find the index then try to find the closest index to our color
                                if(iIndex[i] == -1)
                                {
                                    if(iColors[i] != -1)
                                    {
                                        iIndex[i] = CL_Tables.Categories.findCategoryIndex(iColors[i], true);
                                        if(iIndex[i] != -1)
                                        {
                                            iColors[i] = CL_Tables.Categories.COLORS[iIndex[i]];
                                        }
                                    }
                                }
                                
                                //If we couldn't find a closet color then just pick one
                                if(iIndex[i] == -1 && iColors[i] == -1)
                                {
                                    iIndex[i]  = CL_Tables.Categories.getRandomColorIndex();
                                    iColors[i] = CL_Tables.Categories.COLORS[iIndex[i]];
                                }
                                
                                //If we couldn't find the index then pick one - last resort
                                if(iIndex[i] != -1 && iColors[i] == -1)
                                {
                                    // Indexes below 25 are read straight from the palette. Any
                                    // other index, including one carried over from the server, is
                                    // replaced by a random one.
                                    if(iIndex[i] < 25)
                                    {
                                        iColors[i] = CL_Tables.Categories.COLORS[iIndex[i]];
                                    }
                                    else
                                    {
                                        iIndex[i] = CL_Tables.Categories.getRandomColorIndex();
                                        iColors[i] = CL_Tables.Categories.COLORS[iIndex[i]];
                                    }
                                }
                            }
                        }
                        
                        //Now update or add the categories we parsed
                        for(int i = 0; i < sCategories.length; i++)
                        {
                            ClSqlDatabase.CategoryInfo cat = m_cCategories.get(sCategories[i].toUpperCase());
                            boolean    bNew = false;
                            boolean    bChanged = false;
                            if(cat == null)
                            {
                                cat  = new ClSqlDatabase.CategoryInfo();
                                bNew = true;
                                // With separate categories per conduit, a new category starts with
                                // every flag cleared, so only the current app type's flag ends up
                                // set.
                                if(useOneCategoryForAllConduits() == false)
                                {
                                    cat.m_bIsContact  = false;
                                    cat.m_bIsCalendar = false;
                                    cat.m_bIsTask     = false;
                                    cat.m_bIsMemo     = false;
                                    cat.m_bIsExpense  = false;
                                    cat.m_bIsHistory  = false;
                                }
                            }
                            
                            // App types 1, 2, 3, 4, 6 and 7 set the contact, calendar, task, memo,
                            // expense and history flags. Any other value sets none.
                            switch(iAppType)
                            {
                            case 1:
                                if(cat.m_bIsContact == false) {
                                    cat.m_bIsContact = true;
                                    bChanged = true;
                                }
                                break;
                            case 2:
                                if(cat.m_bIsCalendar == false) {
                                    cat.m_bIsCalendar = true;
                                    bChanged = true;
                                }
                                break;
                            case 3:
                                if(cat.m_bIsTask == false) {
                                    cat.m_bIsTask = true;
                                    bChanged = true;
                                }
                                break;
                            case 4:
                                if(cat.m_bIsMemo == false) {
                                    cat.m_bIsMemo = true;
                                    bChanged = true;
                                }
                                break;
                            case 6:
                                if(cat.m_bIsExpense == false) {
                                    cat.m_bIsExpense = true;
                                    bChanged = true;
                                }
                                break;
                            case 7:
                                if(cat.m_bIsHistory == false) {
                                    cat.m_bIsHistory = true;
                                    bChanged = true;
                                }
                                break;
                            }
                            
                            // In shared mode every category is flagged for all conduits, whatever
                            // was set above.
                            if(useOneCategoryForAllConduits())
                            {
                                cat.m_bIsContact  = true;
                                cat.m_bIsCalendar = true;
                                cat.m_bIsTask     = true;
                                cat.m_bIsMemo     = true;
                                cat.m_bIsExpense  = true;
                                cat.m_bIsHistory  = true;
                            }
                            
                            if(bNew == false)
                            {
                                //Update the category IF its color has changed
                                if((cat.m_iColor != iColors[i] && cat.m_iColorIndex != iIndex[i] && iColors[i] != 0) || bChanged)
                                {
Log.d("CloudSync", "Updating category: "+sCategories[i]+" (NewColor: "+iColors[i]+", NewIndex:"+iIndex[i]+"), (OldColor: "+cat.m_iColor+", OldIndex: "+cat.m_iColorIndex+")");
                                    cat.m_iColor      = iColors[i];
                                    cat.m_iColorIndex = iIndex[i];
                                    
                                    App.DB.updateCategory(cat.m_lID, cat);
                                }
                            }
                            else
                            {
Log.d("CloudSync", "Adding category: "+sCategories[i]+" (NewColor: "+iColors[i]+", NewIndex:"+iIndex[i]+")");
                                cat.m_sName       = sCategories[i];
                                cat.m_iColor      = iColors[i];
                                cat.m_iColorIndex = iIndex[i];
                                
                                cat.m_lID = App.DB.addCategory(cat);
                                
                                // Caching the new entry means a name repeated later in the same
                                // list, in any letter case, takes the update path instead of being
                                // added twice.
                                m_cCategories.put(cat.m_sName.toUpperCase(), cat);
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            Log.e("CloudSync", "addOrUpdateCategories()", e);
            
            Log.d("CloudSync", "sCategory: \""+sCategory+"\"");
            Log.d("CloudSync", "sColorIndexList: \""+sColorIndexList+"\"");
        }
    }
    
    /***************************************************************************
     * Get the color index list for a list of categories as a string
     * @param sCategory     List of categories
     * @return A tab delimited list of "index:color" entries
     */
    private String getCategoryColorList(String sCategory)
    {
        String sColorHexList = "";
        if(sCategory != null)
        {
            String sCategories[] = sCategory.split(";");
            for(int i = 0; i < sCategories.length; i++)
            {
                if(sCategories[i] != null && sCategories[i].length() > 0)
                {
                    String sColorHex  = "0";
                    String sColorHex2 = "-1";
                    // m_cCategories must already be loaded by initialize(), or this throws.
                    ClSqlDatabase.CategoryInfo cat = m_cCategories.get(sCategories[i].toUpperCase());
                    if(cat != null)
                    {
                        sColorHex  = CL_Tables.Categories.AndroidToColor(cat.m_iColor);
                        // An unknown category is written as "-1:0". Empty names between ";" are
                        // skipped, so output entries line up only with non-empty names.
                        sColorHex2 = ""+cat.m_iColorIndex;
                    }
                    if(sColorHexList.length() > 0)
                        sColorHexList += "\t";
                        
                    // Entries use the "index:color" tab-separated form that addOrUpdateCategories
                    // parses.
                    sColorHexList +=  sColorHex2+":"+sColorHex;
                }
            }
        }
        return sColorHexList;
    }
    
    private void updateUserLabels()
    {
Log.d("CloudSync", "updating user labels");
        App.DB.beginTransaction();
        for(int i = 0; i < m_sUserLabels.length; i++)
        {
            // An empty label never overwrites the stored name.
            if(m_sUserLabels[i] != null && m_sUserLabels[i].length() > 0)
            {
                ContentValues values = new ContentValues();
                
                values.put("name", m_sUserLabels[i]);
                
                final String where    = "userindex=?";
                // userindex is 1-based, so slot 0 updates userindex "1".
                final String args[]   = {Integer.toString(i+1)};
                
                App.DB.update(CL_Tables.Userfields.CONTENT_URI, values, where, args);
            }
        }
        App.DB.endTransaction();
    }
    
    private void getUserLabels()
    {
        //Pull the labels from the database
        String     sLabel    = "";
        
        CL_Tables.Userfields.ClxUserField userfieldsArray[] = App.DB.getUserfieldsArray();
        
        int iUserfields = userfieldsArray.length;
        // Only up to 9 labels are kept; extra userfields are ignored.
        if(m_sUserLabels.length < iUserfields) iUserfields = m_sUserLabels.length;

        for(int i = 0; i < iUserfields; i++)
        {
            sLabel             = userfieldsArray[i].m_sName;
            m_sUserLabels[i]   = sLabel;
        }
    }
    
    //A Palm desktop keeps separate categories per conduit
    private boolean useOneCategoryForAllConduits()
    {
        // Tri-state cache: 0 is not yet known, -1 is per-conduit categories (a desktop name
        // containing "palm", any case), 1 is shared. While App.DB is null it stays 0, returns
        // true, and is checked again on the next call.
        if(m_iUseOneCategoryForAllConduits == 0)
        {
            if(App.DB != null)
            {
                String sPalm = null;
                sPalm = App.DB.getPrefStr("wirelessDisplayNamePC", sPalm);
                if(sPalm != null && sPalm.toLowerCase().indexOf("palm") >= 0)
                    m_iUseOneCategoryForAllConduits = -1;
                else
                    m_iUseOneCategoryForAllConduits = 1;
            }
        }
        
        if(m_iUseOneCategoryForAllConduits == -1)
            return false;
        return true;
    }
    
    /***************************************************************************
     * Parse a date such as 2002-06-07 15:31:03, in UTC unless bLocalTime is set
     *
     * @param   sDate
     * @return  A long representing the date
     */
  private final static long StringToDate(String sDate) {
      return StringToDate(sDate, false);
    }
  /**
   * sDate must not be null: length() is called outside the try.
   */
  private final static long StringToDate(String sDate, boolean bLocalTime) {
    SimpleDateFormat dateFormat;
    // "2002-06-07 15:31:03" is 19 characters and takes the full pattern; "2002-06-07" is 10 and
    // takes the date-only pattern.
    if (sDate.length() > 18)
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    else 
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    if(bLocalTime == false)
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

    long time = 0;
    try
    {
        // An empty string, or one containing "0000" such as an all-zero date, yields 0. A parse
        // failure is logged and also yields 0.
        if(sDate.length() > 0 && sDate.contains("0000") == false)
        {
            // Accepts the ISO "T" separator. The length check above has already chosen the
            // pattern, and the length is the same either way.
            sDate = sDate.replace("T"," ");
            Date date = dateFormat.parse(sDate);
            time = date.getTime();
        }
        else
        {
            time = 0;
        }
    }
    catch(Exception e)
    {
        Log.e("CloudSync", "StringToDate("+sDate+")", e);
    }
    return time;
}
    
  /***************************************************************************
   * Simply takes the time and converts it to a string in the format year-month-day Hour:Minutes:Seconds
   * @param  lDate Date to be changed into a string
   * @return The input lDate as a string in the format year-month-day Hour:Minutes:Seconds
   */
  private final static String DateToString(long lDate) {
      return DateToString(lDate, false);
  }
  private final static String DateToString(long lDate, boolean bLocalTime) {
    // 0 becomes "", the reverse of StringToDate turning empty input into 0.
    if(lDate == 0)
        return "";
    
    Date           date       = new Date(lDate);
    String         sDateTime  = null;
    try
    {
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      date = new Date(lDate);
      if(bLocalTime == false)
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
      sDateTime = dateFormat.format(date);
    }
    catch(Exception e)
    {
        Log.e("CloudSync", "DateToString() ", e);
    }
    // Null if formatting throws.
    return sDateTime;
  }
  
  protected void addChangedLinkedContactIds(String sContactIds) {
      String sIds[] = CL_Tables.listToArray(sContactIds, ";");
      if(sIds != null)
      {
          int iIds = sIds.length;
          for(int i = 0; i < iIds; i++)
          {
              // The table ignores duplicate ids. A non-numeric id throws NumberFormatException to
              // the caller, after earlier ids have been added.
              m_hashChangedLinkedContactIds.put(Long.parseLong(sIds[i]), true);
          }
      }
  }
  
  protected void updateChangedLinkedContactIds() {
Log.d("CloudSync", "updateChangedLinkedContactIds() START");
    try
    {
        int iContacts = 0;
        ContentValues values = new ContentValues();
        App.DB.beginTransaction();
        Iterator<Map.Entry<Long, Boolean>> it = m_hashChangedLinkedContactIds.entrySet().iterator();
        while(it.hasNext())
        {
            Map.Entry<Long, Boolean> pairs = it.next();
            iContacts++;
            
            //We only support yes or no
            if(Record.hasHistory(m_cContext, pairs.getKey().longValue()))
                values.put("hasHistory", 1);
            else
                values.put("hasHistory", 2);
            App.DB.updateContact(pairs.getKey().longValue(), values);
        }
        App.DB.endTransaction();
        // The set is cleared only after every contact is updated. If an exception occurs first,
        // the ids stay queued for the next call.
        m_hashChangedLinkedContactIds.clear();
        
Log.d("CloudSync", "updateChangedLinkedContactIds() END ("+iContacts+" contacts)");
    }
    catch(Exception e)
    {
        Log.e("CloudSync", "updateChangedLinkedContactIds()", e);
    }
}
  
private ArrayList<CloudAttachmentData> getAttachments() {
    // m_sURL must end with a path separator, since the script name is appended directly.
    final String sURL   = m_sURL+"getdata.php";
    ArrayList<CloudAttachmentData> listData = null;
    final JSONObject jsonReturn = new JSONObject();
    try
    {
        Log.d("CloudSync", "getAttachments()");
        // The list is created before the request, so a failed request or a missing "Attachments"
        // array returns the entries parsed so far, possibly none, rather than null.
        listData = new ArrayList<CloudAttachmentData>();
        jsonReturn.put("Session", m_sSession);
        jsonReturn.put("Table", "Attachments");
        
        final JSONObject jsonResult = getInetJson(sURL, jsonReturn);
        if(jsonResult != null) {
            // getJSONArray throws when the key is absent, which ends parsing through the catch.
            final JSONArray jsonItems = jsonResult.getJSONArray("Attachments");
            for(int iItems = 0, iItemsTotal = jsonItems.length(); iItems < iItemsTotal; iItems++)
            {
                final JSONObject jsonObj = (JSONObject)jsonItems.get(iItems);
                if(jsonObj != null) {
                    final CloudAttachmentData cloudAttachment = new CloudAttachmentData();
                    cloudAttachment.AttachmentID   = jsonGetString(jsonObj, "FileId");
                    cloudAttachment.AttachmentName = jsonGetString(jsonObj, "Filename");
                    cloudAttachment.RecordID       = jsonGetString(jsonObj, "RecordId");
                    cloudAttachment.RecordType     = stringToRecordType(jsonGetString(jsonObj, "RecordType"));
                    cloudAttachment.ModifiedTime   = jsonGetDate(jsonObj, "Modified");
                    cloudAttachment.Size           = jsonGetInt(jsonObj, "Size", 0);
                    cloudAttachment.CRC            = jsonGetInt(jsonObj, "CRC", 0);
                    
                    listData.add(cloudAttachment);
                }
            }
        }
    }
    catch(Exception e)
    {
        Log.e("CloudSync", "getAttachments()", e);
    }
    
    return listData;
}
}
