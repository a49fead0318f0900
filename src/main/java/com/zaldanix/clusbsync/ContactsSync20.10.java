package com.zaldanix.clusbsync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class ContactsSync20 implements ContactsSyncInterface {
  private Context mContext = null;
  private ContentResolver   mContent;

  private Hashtable<Long, String>        m_hashGroupIdToName = null;
  private Hashtable<Long, String>        m_hashGroupIdToType = null;  // Map the group id to the account type
  private Hashtable<String, Long>        m_hashGroupNameToId = null;
  
  private Hashtable<String, ContactsSync.ClxAccount>  m_hashCategoryToAccount = null;
  
  private Hashtable<Long, Long>          m_hashAndroidIdToCLId = null;
  
  private String m_sAccountName = null;
  private String m_sAccountType = null;
  
  private boolean m_bSyncUsingCategories  = false;
  private boolean m_bSyncAllPCToAndroid   = false;
  
  
  // Uri(s)
  private Uri    CONTACT_URI           = null;
  private String FIELD_ROWID           = null;
  private String FIELD_DELETED         = null;
  
  private String FIELD_ACCOUNTNAME     = null;
  private String FIELD_ACCOUNTTYPE     = null;
  
  private boolean    m_bSyncAllCategories;
  
  /**
   * Rebuilds the category map and both flags from preferences and category records on every call.
   */
  private void buildCategoryToAccountMap(){
    String              sTemp          = null;
    String              arrayAccount[] = null;
    Cursor              cursor         = null;

    String              sAccountType = null;
    String              sAccountName = null;
    
    m_bUsingCategoryAccounts = false;
    
    m_bSyncAllCategories = false;
    
    m_hashCategoryToAccount = new Hashtable<String, ContactsSync.ClxAccount>();
    
    // The preference holds "type;name"; for example "com.google;user1" gives type "com.google" and
    // name "user1".
    sTemp = App.DB.getPrefStr("accountContactDefault", null);
    if (sTemp != null && sTemp.length() > 0){
      arrayAccount = sTemp.split(";");
      if (arrayAccount != null && arrayAccount.length >= 2){
        sAccountType = arrayAccount[0];
        sAccountName = arrayAccount[1];
      }else{
        sAccountType = "";
        sAccountName = "";
      }
    }
    
    // Category type 48 = contact categories
    cursor = App.DB.getCategoryCursor(48, null, true);
    if (cursor != null){
      for (boolean b = cursor.moveToFirst(); b; b = cursor.moveToNext()){
        String                   sCategory = null;
        ContactsSync.ClxAccount acctEntry  = new ContactsSync.ClxAccount();
        int        nType      = 0;
        
        sCategory       = cursor.getString(1);
        acctEntry.sAccountName   = cursor.getString(3);
        acctEntry.sAccountType   = cursor.getString(4);
        nType           = cursor.getInt(5);
        
        // A record with neither account name nor type takes the default account parsed above: ""
        // and "" when the preference has fewer than two parts, null when the preference is empty.
        if ((acctEntry.sAccountName == null || acctEntry.sAccountName.length() == 0) && 
            (acctEntry.sAccountType == null || acctEntry.sAccountType.length() == 0)){
          // The category entry doesn't explictly set an account to use, so we will use the default account
          acctEntry.sAccountName = sAccountName;
          acctEntry.sAccountType = sAccountType;
          
        }else{
          // Only a record naming a real account, not the "-" skip marker, counts as a category
          // account.
          if (acctEntry.sAccountType.equalsIgnoreCase("-") == false)
            m_bUsingCategoryAccounts = true;
        }
        
        // Type 100 = all categories, type 90 = selected categories
        if (nType == 100){
          // Type 100 becomes the "" key that getAccountByCategory uses for every category without
          // its own entry; type 90 becomes null and is never stored.
          sCategory = "";
        }else if (nType == 90){
          sCategory = null;
        }
        
        if (sCategory != null){
          String sCategoryUpper = null;
          sCategoryUpper = sCategory.toUpperCase();
          // Two records whose names differ only in case share one key, and the later record
          // replaces the earlier one.
          m_hashCategoryToAccount.put(sCategoryUpper, acctEntry);
        }
      }
      cursor.close();
    }
    
    // If an "All Categories" record wasn't found, check to see if we know of a different (non-default) account that can be used.
    // If so, add an entry so that anything not explicity set to specific categories will still be synced.
    if (m_hashCategoryToAccount.containsKey("") == false){
      sTemp = App.DB.getPrefStr("accountContactDefault", null);
      if (sTemp != null && sTemp.length() > 0){
        arrayAccount = sTemp.split(";");
        
        // The fallback entry needs exactly two parts, while the parse above accepts two or more,
        // so "a;b;c" sets the default for records but adds no "" entry here.
        if (arrayAccount != null && arrayAccount.length == 2){
          ContactsSync.ClxAccount acctEntry  = new ContactsSync.ClxAccount();
          acctEntry.sAccountName   = arrayAccount[1];
          acctEntry.sAccountType   = arrayAccount[0];
          m_hashCategoryToAccount.put("", acctEntry);
        }
      }
    }
    
    // Without category records, a configuration to send everything to Android makes every category
    // syncable and skips the map lookup entirely.
    if (m_bSyncUsingCategories == false && m_bSyncAllPCToAndroid){
      // Category records not available 
      // So if we are configured to sync everything, then treat all categories as syncable
      m_bSyncAllCategories = true;
    }
  }
  
  
  private boolean isCategorySyncable(String sCategories){
    boolean bReturn = false;
    
    if (m_bSyncAllCategories == false){
      String  arrayCategories[] = null;
      int     nCategoriesCount  = 0;

      // One of the semicolon-separated categories mapping to an account is enough to make the
      // whole contact syncable.
      arrayCategories = CL_Tables.listToArray(sCategories, ";");
      if (arrayCategories != null)
        nCategoriesCount = arrayCategories.length;
        
        if (nCategoriesCount > 0){
          boolean bFound = false;
          for (int i = 0; i < nCategoriesCount; i++){
            ContactsSync.ClxAccount acct = null;
            acct = getAccountByCategory(arrayCategories[i]);
            if (acct != null){
              bFound = true;
              break;
            }
          }
          if (bFound)
            bReturn = true;
          else
            bReturn = false;
        }else{
          // With no split parts, the raw string is looked up, so null or empty resolves through
          // the "" entry.
          ContactsSync.ClxAccount acct = null;
          acct = getAccountByCategory(sCategories);
          if (acct != null)
            bReturn = true;
          else
            bReturn = false;
        }
    }else
      bReturn = true;
    
    return bReturn;
  }
  
  /**
   * Returns the account for the first listed category, or null when that category is skipped or
   * nothing matches.
   */
  private ContactsSync.ClxAccount getAccountByCategory(String sCategory){
    String    sFirst    = null;
    ContactsSync.ClxAccount m_Account = null;

    if (sCategory == null)
      sCategory = "";

    sFirst = CL_Tables.Categories.getFirstCategory(sCategory);
    if (sFirst == null)
      sFirst = "";
    sFirst = sFirst.toUpperCase();
    // Keys are upper-cased first categories, so lookup ignores case; a category with no entry of
    // its own falls back to the "" entry, which stands for all other categories.
    m_Account = m_hashCategoryToAccount.get(sFirst);
    if (m_Account == null){
      // If the accountname wasn't found, then check to see if the "All Others" is included in the map
      m_Account = m_hashCategoryToAccount.get("");
    }

    // An account of "-"/"-" marks the category as skipped
    if (m_Account != null && "-".equalsIgnoreCase(m_Account.sAccountType)){
      // An explicit "-"/"-" entry for the category returns null without falling back to the ""
      // entry, so a skipped category stays skipped even when all other categories sync.
      if ("-".equalsIgnoreCase(m_Account.sAccountName)){
        m_Account = null;
      }
    }

    return m_Account;
  }

  
  private void buildAndroidIdToCLIdMap(){
    m_hashAndroidIdToCLId = new Hashtable<Long, Long>();
    
    Cursor cursor = null;
    
    cursor = App.DB.getContactIds(0L);
    if (cursor != null){
      for(boolean b = cursor.moveToFirst(); b; b = cursor.moveToNext()){
        long lID        = 0;
        long lAndroidID = 0;
        
        lID        = cursor.getLong(0);
        lAndroidID = cursor.getLong(1);
        
        // Rows with Android id 0 have no linked Android contact and are left out; a repeated
        // Android id keeps the last CL id read.
        if (lAndroidID != 0){
          m_hashAndroidIdToCLId.put(Long.valueOf(lAndroidID), Long.valueOf(lID));
        }
      }
      cursor.close();
    }
  }

  
  @Override
  public long getAndroidCount() {
    // The account fields are filled on first use when either is still unset.
    if(m_sAccountName == null || m_sAccountType == null)
      initializeSync(true);

    return getAndroidCount(m_sAccountName, m_sAccountType);
  }
  
  @Override
  public long getAndroidCount(String sAccountName, String sAccountType) {
    // -1 signals a failed query or a null cursor, distinct from an account with 0 contacts.
    long lReturn = -1;
    
    String   selection     = null;
    String[] selectionArgs = null;
    
    Cursor cursor = null;

    try{
      // Counts only rows not flagged deleted for the exact account name and type.
      selection = FIELD_DELETED + "=? AND " + FIELD_ACCOUNTNAME + "=? AND " + FIELD_ACCOUNTTYPE + "=?";
      
      selectionArgs = new String[3];
      selectionArgs[0] = "0";
      selectionArgs[1] = sAccountName;
      selectionArgs[2] = sAccountType;
      
      cursor = mContent.query(CONTACT_URI, new String[]{FIELD_ROWID}, selection, selectionArgs, null);
      if (cursor != null){
        lReturn = cursor.getCount();
        cursor.close();
        cursor = null;
      }
    }catch(Exception ex){
      Log.e("ContactsSync20", "getAndroidCount()", ex);
    }
    
    return lReturn;
  }
  
  private long addGroup(String sName){
    long lReturn = 0;
    
    lReturn = addGroup(sName, mContent, m_sAccountName, m_sAccountType);
    
    if (m_hashGroupNameToId != null)
      m_hashGroupNameToId.put(sName, Long.valueOf(lReturn));
    
    if (m_hashGroupIdToName != null)
      m_hashGroupIdToName.put(Long.valueOf(lReturn), sName);
    
    if (m_hashGroupIdToType != null)
      m_hashGroupIdToType.put(Long.valueOf(lReturn), m_sAccountType);
    
    if (m_hashGroupNameToContactGroup != null){
      String sKey = "";
      ContactsSync.ContactGroup contactGroup = null;
      
      // The cache key joins group name, account name and account type with "-" and upper-cases it;
      // "Work", "user1", "com.google" gives "WORK-USER1-COM.GOOGLE", and with no account it is
      // "WORK--".
      if (m_sAccountName != null && m_sAccountType != null)
        sKey = sName + "-" + m_sAccountName + "-" + m_sAccountType;
      else
        sKey = sName + "--";
      
      sKey = sKey.toUpperCase();

      contactGroup = new ContactsSync.ContactGroup();
      
      contactGroup.m_sName        = sName;
      contactGroup.m_lID          = lReturn;
      contactGroup.m_sAccountName = m_sAccountName;
      contactGroup.m_sAccountType = m_sAccountType;
      // A group just inserted locally has no source id yet, matching how getContactGroups marks
      // unsynced groups.
      contactGroup.m_bSynced      = false;
      
      m_hashGroupNameToContactGroup.put(sKey, contactGroup);
    }

    return lReturn;
  }
  
  
  // NOTE: can be called with AccountName/Type as null. Be sure to check for null before using it otherwise
  public static long addGroup(String sGroupName, ContentResolver resolver, String sAccountName, String sAccountType){
    final Uri TABLE_URI = ContactsContract.Groups.CONTENT_URI;

    final String COL_NAME        = ContactsContract.Groups.TITLE;
    final String COL_ID          = ContactsContract.Groups._ID;
    final String COL_SYSTEMID    = ContactsContract.Groups.SYSTEM_ID;
    final String COL_VISIBLE     = ContactsContract.Groups.GROUP_VISIBLE;

    final String sFields[] = { COL_NAME, COL_ID, COL_SYSTEMID, COL_VISIBLE };  // Group table fields
    
    long lReturn = 0;
    
    // Returns 0 without inserting when either account field is null or empty; the insert failing
    // also leaves 0.
    if (sAccountType != null && sAccountType.length() > 0 && sAccountName != null && sAccountName.length() > 0){
      ContentValues contentValues = new ContentValues();
      
      contentValues.clear();
      contentValues.put(sFields[0],  sGroupName);
      contentValues.put(sFields[3],  1);

      if (sAccountName != null && sAccountType != null){
        contentValues.put("account_name", sAccountName);
        contentValues.put("account_type", sAccountType);
        contentValues.put(ContactsContract.Groups.GROUP_VISIBLE, 1);
      }
      
      Uri uriInserted = null;
      
      uriInserted = resolver.insert(TABLE_URI, contentValues);
      if (uriInserted != null){
        String sValue = null;
        sValue = uriInserted.getLastPathSegment();
        if (sValue != null){
          // The new row id is the last path segment of the returned Uri, such as 42 from a Uri
          // ending in /groups/42.
          lReturn = Long.parseLong(sValue);
          Log.d("ContactsSync20", "addGroup(" + sGroupName + ") id = " + lReturn);
        }else
          Log.d("ContactsSync20", "addGroup(" + sGroupName + ") failed! (2)");
      }else
        Log.d("ContactsSync20", "addGroup(" + sGroupName + ") failed!");
    }else
      Log.d("ContactsSync20", "addGroup(" + sGroupName + ") failed, no accountname/accounttype");
    
    return lReturn;
  }
  
  /***************************************************************************************
   * DEBUG - Time tracking logging
   **************************************************************************************/
  private ArrayList<String> m_arrayTimeUsed;
  protected void addTimeUsed(String sLabel, long lMilliseconds){
    String sNew = null;
    sNew = sLabel + " (" + lMilliseconds + "ms)";
    // m_arrayTimeUsed must be created before this is called; entries read like "Load (12ms)".
    m_arrayTimeUsed.add(sNew);
  }

  protected void logTimeUsed(){
    Log.d("ContactsSync20", "logTimeUsed()");
    
    int nCount = 0;
    nCount = m_arrayTimeUsed.size();
    for (int i = 0; i < nCount; i++)
      Log.d("ContactsSync20", "TimeUsed: " + m_arrayTimeUsed.get(i));
  }
  
  private String m_sMotorolaAccountName;
  private String m_sMotorolaAccountType;
  private HashMap<String, ContactsSync.ContactGroup> m_hashGroupNameToContactGroup;
  private boolean    m_bSyncGroupToCategory;
  protected boolean    m_bUsingCategoryAccounts;
  
  
  protected String trim(String s){
    if (s != null)
      s = s.trim();
    
    return s;
  }

  
  public static long getSystemGroupContacts(Context context){
    final Uri     TABLE_URI  = ContactsContract.Groups.CONTENT_URI;
    final String _DELETED      = "deleted";
    final String _SYSTEMID     = "system_id";
    
    final String COL_NAME        = ContactsContract.Groups.TITLE;
    final String COL_ID          = ContactsContract.Groups._ID;
    final String COL_SYSTEMID    = ContactsContract.Groups.SYSTEM_ID;
    final String COL_VISIBLE     = ContactsContract.Groups.GROUP_VISIBLE;
    final String COL_ACCOUNTTYPE = ContactsContract.Groups.ACCOUNT_TYPE;
    final String COL_ACCOUNTNAME = ContactsContract.Groups.ACCOUNT_NAME;

    final String sFields[] = { COL_NAME, COL_ID, COL_SYSTEMID, COL_VISIBLE, COL_ACCOUNTTYPE, COL_ACCOUNTNAME };  // Group table fields

    // Matches only non-deleted groups whose system id is "Contacts"; 0 means no such group, which
    // callers read as no system group support.
    final String selection = _DELETED + "=? AND " + _SYSTEMID + "=?";
    final String[] selectionArgs = {"0", "Contacts"};

    Cursor   cursor = null;
    long  lReturn = 0;
    
    Log.d("ContactsSync20", "getSystemGroupContacts() START");
    
    cursor = context.getContentResolver().query(TABLE_URI, sFields, selection, selectionArgs, null);
    if (cursor != null){
      if (cursor.moveToFirst()){
        lReturn = cursor.getLong(2);
      }
      cursor.close();
    }
    
    Log.d("ContactsSync20", "getSystemGroupContacts() END");
    return lReturn;
  }

  public static ArrayList<AndroidAccount> getContactAccounts(Context context){
    return getContactAccounts(context, false);
  }
  
  public static ArrayList<AndroidAccount> getContactAccounts(Context context, boolean bFilterUnusable){
    return getContactAccounts(context, bFilterUnusable, false);
  }
  
  public static ArrayList<AndroidAccount> getContactAccounts(Context context, boolean bFilterUnusable, boolean bCountRecords){
    ArrayList<AndroidAccount> listAccounts = new ArrayList<AndroidAccount>();
    ContactsSync.ClxAccount accounts[] = null;
    boolean bLessThanGingerBread = false;
    
    if (App.GetSdkVersion() < Build.VERSION_CODES.GINGERBREAD)
      bLessThanGingerBread = true;
    
    accounts = ContactsSync.getAccounts(context);
    if (accounts != null){
      int    nAccountsFound = 0;
      nAccountsFound = accounts.length;
      Log.d("ContactsSync20", "getContactAccounts() found " + nAccountsFound + " accounts");
      
      for (int i = 0; i < nAccountsFound; i++){
        String sName = null;
        
        sName = accounts[i].sAccountName;
        // These account types are skipped by type, ignoring case, and never reach the list.
        if (accounts[i].sAccountType.equalsIgnoreCase("com.motorola.blur.contacts.UNCONNECTED_ACCOUNT")){
          Log.d("ContactsSync20", "Ignoring non-contact account: " + accounts[i].sAccountName + " [" + accounts[i].sAccountType + "]");
          
        }else if (accounts[i].sAccountType.equalsIgnoreCase("com.motorola.blur.service.bsutils.MOTHER_USER_CREDS_TYPE")){
          Log.d("ContactsSync20", "Ignoring non-contact account: " + accounts[i].sAccountName + " [" + accounts[i].sAccountType + "]");
        }else if (accounts[i].sAccountType.equalsIgnoreCase("com.htc.opensense.htcnews") || 
            accounts[i].sAccountType.equalsIgnoreCase("com.htc.sync.provider.weather") || 
            accounts[i].sAccountType.equalsIgnoreCase("com.htc.stock")){
          Log.d("ContactsSync20", "Ignoring non-contact account: " + accounts[i].sAccountName + " [" + accounts[i].sAccountType + "]");
        }else
          listAccounts.add(new AndroidAccount(0, sName, accounts[i].sAccountName, accounts[i].sAccountType, 1));
      }
    }
    
    // Phone accounts are added from preferences whatever the account manager reports; the ESI and
    // BlackPhone entries use an empty name and type.
    if (App.DB != null){
      // Add the Samsung phone account if enabled
      if (App.DB.getPrefLong("phoneAccountSamsung", 0) == 1)
        listAccounts.add(new AndroidAccount(0,context.getString(R.string.phone_account_name), "vnd.sec.contact.phone", "vnd.sec.contact.phone", 1));
      
      // Add in support for syncing to a pcsc account if enabled
      if (App.DB.getPrefLong("phoneAccountHTC", 0) == 1)
        listAccounts.add(new AndroidAccount(0,context.getString(R.string.phone_account_name), "pcsc", "com.htc.android.pcsc", 1));
      
      // Add the ESI phone account if enabled
      if (App.DB.getPrefLong("phoneAccountESI", 0) == 1)
        listAccounts.add(new AndroidAccount(0,context.getString(R.string.phone_account_name), "", "", 1));
      
      if (App.DB.getPrefLong("phoneBlackPhone", 0) == 1)
        listAccounts.add(new AndroidAccount(0,context.getString(R.string.phone_account_name), "", "", 1));
      
      if (App.DB.getPrefLong("phoneAccountLGE", 0) == 1)
        listAccounts.add(new AndroidAccount(0,context.getString(R.string.phone_account_name), "Phone", "com.lge.sync", 1));
    }
    
    try{
      if (bFilterUnusable && listAccounts.size() > 0){
        long lSystemGroupContactsID = 0;
        boolean bNoSystemGroup = false;
        boolean bMotorolaFound = false;
          
        lSystemGroupContactsID = ContactsSync20.getSystemGroupContacts(context);
        if (lSystemGroupContactsID == 0)
          bNoSystemGroup = true;

        int nCount = listAccounts.size();

        // Check to see if a Motorola account is configured
        for (int i = 0; i < nCount; i++){
          if (ContactsSync20.isMotorolaAccount(listAccounts.get(i).m_sAccountType)){
            bMotorolaFound = true;
            break;
          }
        }
        
        // Walk through the list of accounts, and if the Google account that must be filtered is found, remove it
        for (int i = nCount - 1; i >= 0; i--){
          // Google is removed only when all three hold: a Motorola account is listed, there is no
          // Contacts system group, and the SDK is below Gingerbread.
          if (bMotorolaFound && bNoSystemGroup && bLessThanGingerBread){
            if (listAccounts.get(i).m_sAccountType.equalsIgnoreCase("com.google")){
              listAccounts.remove(i);
              Log.d("ContactsSync20", "Removing Google account from list, since not usable (no System Group Contacts)");
            }
          }

          if (App.isNook() && (listAccounts.get(i).m_sAccountType.equalsIgnoreCase("com.bn.authentication.device") || 
                              listAccounts.get(i).m_sAccountType.equalsIgnoreCase("com.bn.authentication.user"))){
            listAccounts.remove(i);
            Log.d("ContactsSync20", "Removing unsyncable Nook accounts from list");
          }
        }
      }
    }catch (Exception ex){
      Log.e("ContactsSync20", "getContactAccounts() - motoroloa/systemgroup scan", ex);
    }

    if (bCountRecords){
      ContactsSync20     sync = null;

      // This instance is used only to run the count query; a failed count stores -1.
      sync = new ContactsSync20(context, null);
      
      int nCount = listAccounts.size();
      for (int i = 0; i < nCount; i++){
        AndroidAccount androidAccount = null;
        
        androidAccount = listAccounts.get(i);
        androidAccount.m_lRecordCount = sync.getAndroidCount(androidAccount.m_sAccountName, androidAccount.m_sAccountType);
      }
      sync = null;
    }
    
    int nCount = listAccounts.size();
    for (int i = 0; i < nCount; i++)
      Log.d("ContactsSync20", "Account (" + (i + 1) + " of " + nCount + "): " + listAccounts.get(i).m_sAccountName + " [" + listAccounts.get(i).m_sAccountType + "] " + listAccounts.get(i).m_lRecordCount + " records");
    
    return listAccounts;
  }
  
  public static int getDefaultContactAccount(Context context, ArrayList<AndroidAccount> listAccounts){
    int  nReturn = -1;
    ContactsSync20     sync             = null;
    long    lSystemGroupContactsID = 0;
    boolean bMotorolaAccountSet = false;
    int     nMotorolaAccount    = -1;
    
    sync = new ContactsSync20(context, null);
    
    lSystemGroupContactsID = ContactsSync20.getSystemGroupContacts(context);
    
    bMotorolaAccountSet = false;
    sync.findMotorolaAccount();
    if (sync.isMotorolaAccount())
      bMotorolaAccountSet = true;
    

    int nGoogleFound                = -1;
    int nAccountManagerFound        = -1;  // ZaldaNix account
    
    int nCount = 0;
    nCount = listAccounts.size();
    for (int i = 0; i < nCount; i++){
      AndroidAccount  account = null;
      
      account = listAccounts.get(i);
    
      if (nGoogleFound < 0 && account.m_sAccountType != null && account.m_sAccountType.equalsIgnoreCase("com.google")){
        nGoogleFound = i;
      }
      
      if (nAccountManagerFound < 0 && account.m_sAccountType != null && account.m_sAccountType.equalsIgnoreCase(AccountHelper.getAccountType(context))){
        nAccountManagerFound = i;
      }
      
      if (lSystemGroupContactsID == 0){
        // SystemGroupContacts not supported, if the account is Motorola, prefer it over Google
        if (bMotorolaAccountSet && 
            account.m_sAccountType != null && account.m_sAccountType.equalsIgnoreCase(sync.m_sMotorolaAccountType)){
          // Later matches overwrite earlier ones, so the last Motorola account in the list wins,
          // while the first Google and first app account win.
          nMotorolaAccount = i;
        }
      }
    }
    
    // Priority is the app's own account type, then Google, replaced by a Motorola account when no
    // Contacts system group exists, then the first entry; -1 only for an empty list.
    if (nAccountManagerFound >= 0)
      nReturn = nAccountManagerFound;
    else if (nGoogleFound >= 0){
      // If a Motorola account is usable, then use it instead of the Google account
      if (nMotorolaAccount >= 0)
        nReturn = nMotorolaAccount;
      else
        nReturn = nGoogleFound;
    }
    
    if (nReturn < 0 && nCount > 0)
      nReturn = 0;
    
    return nReturn;
  }
  
  public static boolean isDateFieldSupported(Context context, String sAccountType){
    boolean bReturn = false;
    
    // sAccountType must be non-null.
    if (sAccountType.equalsIgnoreCase("com.google"))
      bReturn = true;
    else if (sAccountType.equalsIgnoreCase("com.motorola.android.buacontactadapter"))
      bReturn = true;
    else if (sAccountType.equalsIgnoreCase("com.htc.android.pcsc"))
      bReturn = true;
    else if (sAccountType.equalsIgnoreCase(AccountHelper.getAccountType(context)))
      bReturn = true;
    
    return bReturn;
  }
  
  protected String stripSalutation(String sValue, String sSalutation){
    if (sValue != null && sSalutation != null && sValue.length() > 0 && sSalutation.length() > 0){
      // Every occurrence is removed, then at most one leading and one trailing comma or period;
      // "Mr. Smith" with "Mr" gives ". Smith", then "Smith".
      sValue = sValue.replace(sSalutation, "").trim();
      if (sValue.startsWith(",") || sValue.startsWith(".")){
        sValue = sValue.substring(1).trim();
      }
      if (sValue.endsWith(",") || sValue.endsWith(".")){
        sValue = sValue.substring(0, sValue.length() - 1);
      }
    }
    
    return sValue;
  }
  
  protected boolean isGroupSupported(){
    boolean bGroupSupported = false;
    int  nApiVersion        = App.GetSdkVersion();
    
    // Groups need an SDK above Donut and the group-to-category option on.
    if (nApiVersion > Build.VERSION_CODES.DONUT)
      bGroupSupported = m_bSyncGroupToCategory;
    
    return bGroupSupported;
  }
  
  public static boolean isMotorolaAccount(String sAccountType){
    boolean bMotorolaAccountSet = false;
    if (sAccountType != null && sAccountType.equalsIgnoreCase("com.motorola.android.buacontactadapter"))
      bMotorolaAccountSet = true;

    return bMotorolaAccountSet;
  }
  
  
  protected boolean isMotorolaAccount(){
    boolean bMotorolaAccountSet = false;
    // True only after findMotorolaAccount found an account with a non-empty name.
    if (m_sMotorolaAccountName != null && m_sMotorolaAccountName.length() > 0)
      bMotorolaAccountSet = true;

    return bMotorolaAccountSet;
  }
  
  /*
   * Scans the available accounts looking for a Motorola account.
   */
  protected void findMotorolaAccount(){
    ContactsSync.ClxAccount accounts[] = null;
    int nFound = -1;

    m_sMotorolaAccountName = null;
    m_sMotorolaAccountType = null;

    accounts = ContactsSync.getAccounts(mContext);
    if (accounts != null){
      int    nAccounts = 0;
      nAccounts = accounts.length;

      // Walk through the list, and see if we find a Motorola account
      // An exact Motorola contact adapter account wins over any other account whose type mentions Motorola
      for (int i = 0; i < nAccounts; i++){
        if (accounts[i].sAccountType != null){
          String sLower = null;
          sLower = accounts[i].sAccountType.toLowerCase();
          // An exact adapter match stops the scan; a type merely containing "motorola" is kept but
          // can be replaced by a later such type or by an exact match.
          if (ContactsSync20.isMotorolaAccount(accounts[i].sAccountType)){
            nFound = i;
            break;
          }else if (sLower.indexOf("motorola") >= 0)
            nFound = i;
        }
      }
      
      if (nFound >= 0){
        m_sMotorolaAccountName = accounts[nFound].sAccountName;
        m_sMotorolaAccountType = accounts[nFound].sAccountType;
      }
    }
  }
  
  
  protected boolean isAnyCategoryAccountSet(){
    boolean bReturn   = false;
    String  sTemp     = null;
    String  sDefAcctName = null;
    String  sDefAcctType = null;
    String  arrayAccount[] = null;
    Cursor  cursor          = null;

    sTemp = App.DB.getPrefStr("accountContactDefault", null);
    if (sTemp != null && sTemp.length() > 0){
      arrayAccount = sTemp.split(";");
      if (arrayAccount != null && arrayAccount.length >= 2){
        sDefAcctType = arrayAccount[0];
        sDefAcctName = arrayAccount[1];
      }
    }
    
    cursor = App.DB.getCategoryCursor("length(accountType)>0", null);
    if (cursor != null){
      for (boolean b = cursor.moveToFirst(); b; b = cursor.moveToNext()){
        String sAcctName = null;
        String sAcctType = null;
        
        sAcctName = cursor.getString(3);
        sAcctType = cursor.getString(4);
        
        // Skip-marked entries and the default account do not count; with no default preference
        // every named account counts, since equalsIgnoreCase(null) is false.
        if (sAcctName == null || sAcctType == null || sAcctType.equalsIgnoreCase("-"))
          continue;
        else if (sAcctName.equalsIgnoreCase(sDefAcctName) && sAcctType.equalsIgnoreCase(sDefAcctType)){
          continue;
        }else{
          // A category uses an account other than the default one
          bReturn = true;
          break;
        }
      }
      cursor.close();
      cursor = null;
    }
    
    return bReturn;
  }
  
  public static ArrayList<ContactsSync.ContactGroup> getContactGroups(Context context, String sAccountName, String sAccountType){
    ArrayList<ContactsSync.ContactGroup> listContactGroup = new ArrayList<ContactsSync.ContactGroup>();
    
    try{
      if (context != null){
        final Uri     TABLE_URI  = ContactsContract.Groups.CONTENT_URI;
        final String  _ID        = ContactsContract.Groups._ID;
        final String  _NAME      = ContactsContract.Groups.TITLE;
        final String  _SYSTEMID  = ContactsContract.Groups.SYSTEM_ID;
        final String  _VISIBLE   = ContactsContract.Groups.GROUP_VISIBLE;
        final String _DELETED      = "deleted";
        final String COL_SYNC_ID = ContactsContract.Groups.SOURCE_ID;
        
        final String COL_ACCOUNTTYPE = ContactsContract.Groups.ACCOUNT_TYPE;
        final String COL_ACCOUNTNAME = ContactsContract.Groups.ACCOUNT_NAME;

        final String sFields[] = { _NAME, _ID, _SYSTEMID, _VISIBLE, COL_ACCOUNTNAME,  COL_ACCOUNTTYPE,  COL_SYNC_ID };  // Group table fields
        
        String selection = null;
        String[] selectionArgs = null;
        // An empty account type returns the non-deleted groups of every account; the account name
        // never filters the query.
        if (sAccountType != null && sAccountType.length() > 0){
          selection = _DELETED + "=? AND " + COL_ACCOUNTTYPE + "=?";
          selectionArgs = new String[2];
          selectionArgs[0] = "0";
          selectionArgs[1] = sAccountType;
        }else{
          selection = _DELETED + "=?";
          selectionArgs = new String[1];
          selectionArgs[0] = "0";
        }
        
        
        Cursor cursor = null;
        cursor = context.getContentResolver().query(
            TABLE_URI,
            sFields, 
            selection, 
            selectionArgs,
            null);
         
        if (cursor != null) {
          for (boolean b = cursor.moveToFirst(); b; b = cursor.moveToNext()) {
            ContactsSync.ContactGroup  contactGroup = null;

            contactGroup = new ContactsSync.ContactGroup();
            
            contactGroup.m_sName        = cursor.getString(0);
            contactGroup.m_lID          = cursor.getLong(1);
            contactGroup.m_sAccountName = cursor.getString(4);
            contactGroup.m_sAccountType = cursor.getString(5);
            String sTemp = null;
            sTemp = cursor.getString(6);
            // A group with a source id has been synced
            if (sTemp != null && sTemp.length() > 0){
              contactGroup.m_bSynced      = true;
            }else
              contactGroup.m_bSynced      = false;
            
            listContactGroup.add(contactGroup);
          }
          cursor.close();
          cursor = null;
        }
      }
    }catch(Exception ex){
      Log.e("ContactsSync20", "getContactGroups()", ex);
    }
    
    // Callers get null, never an empty list, when nothing was found or the query failed.
    if (listContactGroup.size() == 0)
      listContactGroup = null;
    
    return listContactGroup;
  }
}
