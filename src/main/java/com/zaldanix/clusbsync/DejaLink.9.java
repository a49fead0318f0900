package com.zaldanix.clusbsync;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StatFs;
import android.telephony.SubscriptionManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;
import java.util.UUID;

public class DejaLink extends BaseActivity implements TitleBarHelper.TitleBar {
    protected static Random m_cRandom = new Random(); // Shared random generator used by random()

    // Members for sync types and info
    static int isMSMSync = 0; // Cached sync mode: 0 = not checked yet, 1 = Mass Storage, -1 = WPD
    static int iWPDSupported = 0; // Cached WPD support: 0 = not checked yet, 1 = supported, -1 = not supported
    private boolean m_bSyncing = false; // True while a sync is running
    private boolean m_bInTwoPartSync = false; // We have completed the first part of the 2 part sync
    private long m_lLastSyncType = 0; // Last sync type requested. Needed when in 2 part sync
    private int m_iSyncInfo= 0; // Store the most recent sync information...
    protected String m_sLastProgressMessage = null;
    
    // Used for auto sync on launch 
    private boolean m_bFinishedAutoSyncOnLaunch = false;
    /**
     * This field is static, so it is shared by all instances. It is still saved and restored with
     * each instance's state.
     */
    public static boolean m_bManualSyncMode = false;
    private static boolean m_bAutoSyncOnLaunch = false;
    
    private boolean m_bIsPCSync = false; // True if the sync is running from a "pc"

    @SuppressWarnings("deprecation")
    public static boolean isDeviceTabletSized(Context context) {
    	  // The diagonal is computed in inches from pixel size over dpi. Example: 480x854 at 240
    	  // dpi gives 2.0 by 3.56 inches, about 4.08, which is not tablet sized. Only a diagonal
    	  // above 4.9 counts as a tablet.
    	  DisplayMetrics dm = new DisplayMetrics();
    	  WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    		 
    	  int iWidth = wm.getDefaultDisplay().getWidth();
    	  int iHeight = wm.getDefaultDisplay().getHeight();
    	  wm.getDefaultDisplay().getMetrics(dm);
    		 
    	  double dX = iWidth / dm.xdpi;
    	  double dY = iHeight / dm.ydpi;
    		 
    	  double dScreenInches = Math.sqrt( Math.pow(dX, 2) + Math.pow(dY, 2) );
    	  boolean bTabletSize = (dScreenInches > 4.9);
    	  
    	  // These devices are reported as not tablet sized whatever their measured diagonal.
    	  if (App.isDroidX() || App.isDroid2() || App.isDroidPro() || App.isXperia()) {
    		  bTabletSize = false;
    	  }
    	  	
    	  return bTabletSize;
    }
    
    protected void verifyNoCategoryColor() {
    	try {
            if (App.DB != null && App.DB.mOpenValidDb) {
            	// This only runs while the color is still 0, so repeated calls do nothing once a
            	// color is set. The record matched by specialCode 100 gets color index 10.
            	if (App.DB.getNoCategoryColor() == 0) {
                	// Force a color on the "no category" record
                	String[] saValues = new String[1];
            		saValues[0] = Integer.toString(100);
            		ContentValues cv = new ContentValues();
            		cv.put("color", CL_Tables.Categories.AndroidToColor(CL_Tables.Categories.COLORS[10]));
            		cv.put("colorIndex", 10);

        			// Now update the color record
        			App.DB.updateCategories(cv, "specialCode=?", saValues);

            		long lNoCatId = 0;
        			Cursor cNoCat = App.DB.getNoCategoryCursor();
        			if (cNoCat != null) {
        				if (cNoCat.moveToFirst())
    			 			lNoCatId = cNoCat.getLong(0);
    			 		
    				 	cNoCat.close();
        			}

        			// Also set all categories linked to the No Category ID to use the NoCategoryColor
        			if (lNoCatId > 0)
        				App.DB.updateCategoryForInternalEvents(lNoCatId);
            	}
            }
		} catch (Exception e) {
			Log.e("DejaLink", "verifyNoCategoryColor()", e);
		}
    }

    @SuppressWarnings("deprecation")
    public static double getDiagonalSize(Context context) {
    	  DisplayMetrics dm = new DisplayMetrics();
    	  WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    		 
    	  int iWidth = wm.getDefaultDisplay().getWidth();
    	  int iHeight = wm.getDefaultDisplay().getHeight();
    	  wm.getDefaultDisplay().getMetrics(dm);
    		 
    	  double dX = iWidth / dm.xdpi;
    	  double dY = iHeight / dm.ydpi;
    		 
    	  double dScreenInches = Math.sqrt( Math.pow(dX, 2) + Math.pow(dY, 2) );

    	  return dScreenInches;
    }
    
    public static void launchSMS(Context context, String sPhoneNumber) {
    	Intent intent = null;
    	try {
    		// The Xperia Mini and Galaxy Tab get an explicit target component and an encoded
    		// number. All other devices let the system choose the SMS app.
    		if (App.isXperiaMini()) {
    			intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:" + Uri.encode(sPhoneNumber)));
    			intent.setComponent (ComponentName.unflattenFromString ("com.sonyericsson.conversations/.ui.ConversationActivity")); 
    			context.startActivity(intent);
    		} else if (App.isGalaxyTab()) {
    			intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(sPhoneNumber)));
    			intent.setComponent (ComponentName.unflattenFromString ("com.android.mms/.ui.ConversationList")); 
    			context.startActivity(intent);
    		} else {
    			intent = new Intent(Intent.ACTION_SENDTO);
    			intent.setData(Uri.parse("smsto:"+sPhoneNumber));
    			context.startActivity(intent);
    		}

    	} catch (Exception e) {
    		Log.e("DejaLink", "launchSMS()", e);
    	}
    	
		// intent is assigned before startActivity, so this log also runs when the launch failed.
		if (intent != null)
			Log.d("DejaLink", "launchSMS() intent = " + intent.toString());
    }
    
    public static void callNumber(Context context, String sPhoneNumber) {
    	if (sPhoneNumber == null || sPhoneNumber.length() == 0)
    		return;
    	
    	try {
    		Log.d("DejaLink", "callNumber()");
    		
    		sPhoneNumber = removeWordsFromPhoneNumber(sPhoneNumber);
    		
    		// Calling directly with ACTION_CALL requires callMethod to be 0 and call support.
    		// Otherwise ACTION_DIAL only opens the dialer with the number filled in.
    		boolean bUseDialerIntent = (App.getPrefLong(context, "callMethod") == 0);
        	if (App.isCallSupported() && bUseDialerIntent)
        		context.startActivity(new Intent( Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(sPhoneNumber))));
        	else {
        		 context.startActivity(new Intent(Intent.ACTION_DIAL,  Uri.parse("tel:"+Uri.encode(sPhoneNumber))));
        	}
    	} catch (Exception e) {
    		Log.e("DejaLink", "callNumber(" + sPhoneNumber + ")");
    	}
    }
    
    /**
	 * Checks whether the device has more than one active SIM card
	 * (only detected on SDK 22 and later)
	 * @param context
	 * @return true if more than one SIM card is active
	 */
	public static boolean hasMultipleSimCards(Context context) {
        // SubscriptionManager is available only from SDK 22, so older versions report a single
        // SIM.
        if (App.GetSdkVersion() >= 22) {
        	return hasMultipleSimCards22(context);
        }
        return false;
	}

	/**
      * Checks if the device has more than one active subscription (SIM card)
      * @param context
      * @return true if more than one subscription is active
     */
     public static boolean hasMultipleSimCards22(Context context) {
           SubscriptionManager localSubscriptionManager = SubscriptionManager.from(context);
           if(localSubscriptionManager != null) {
                int counts = localSubscriptionManager.getActiveSubscriptionInfoCount();
                if (counts > 1) {
                      return true;
                }
           }
           return false;
     }

    /*
     * Tries to properly break down the phone number to leave the phone number
     * without any trailing words, for example:
     * 
     *    (ie Work, Mobile, Home, Fax)
     *    (ie Voice 2)
     *    (ie Box)
     *    Sometimes with Exchange phones numbers show up like:
     *    	+15555551234  M
     *    	+15555551234 (M)
     * An 'x' or 'X' after a space or a digit is kept as an extension marker.
     */
    private static String removeWordsFromPhoneNumber(String sPhone) {
    	// Numbers of 10 characters or fewer are returned unchanged. Letters are only dropped after
    	// index 10, and only once a space has been seen at index 10 or later. Example:
    	// "+15555551234  M" becomes "+15555551234" after the trim, and "5555551234 x12" keeps its
    	// extension "x12".
    	if (sPhone.length() <= 10)
    		return sPhone; // Not a word
    	
    	String sFinal = "";
    	boolean bHitSpace = false;
    	for (int i = 0; i < sPhone.length(); i++){
    		// assume we've hit a word... So remove any words
    		if (i >= 11 && (bHitSpace && Utility.isLetter(sPhone.charAt(i))) && !(sPhone.charAt(i) == 'x' || sPhone.charAt(i) == 'X')) // +15555551234 M
    			continue;
    		// An 'x' is dropped here only when the previous character is neither a space nor a
    		// digit, so an 'x' inside a word goes but an extension marker stays.
    		if (i >= 11 && bHitSpace && (sPhone.charAt(i) == 'x' || sPhone.charAt(i) == 'X') && (sPhone.charAt(i-1) != ' ' && !Utility.isNumber(sPhone.charAt(i-1)))) // 'x' inside a word
    			continue;
    		
    		sFinal += sPhone.charAt(i);
    		
    		// The space is appended before bHitSpace is set, so spaces survive until the final
    		// trim.
    		if (i >= 10 && sPhone.charAt(i) == ' ')
    			bHitSpace = true;
		}
    	
    	sFinal = sFinal.trim();

    	return sFinal;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	super.onRestoreInstanceState(savedInstanceState);

    	// Each key defaults to the current field value, so a missing key leaves the field
    	// untouched. The last two keys default to false instead. m_bManualSyncMode and
    	// m_bAutoSyncOnLaunch are static, so restoring them changes them for every instance.
    	m_iSyncInfo = savedInstanceState.getInt("m_iSyncInfo", m_iSyncInfo);
    	m_lLastSyncType = savedInstanceState.getLong("m_lLastSyncType", m_lLastSyncType);
    	m_bInTwoPartSync = savedInstanceState.getBoolean("m_bInTwoPartSync", m_bInTwoPartSync);
    	m_bSyncing = savedInstanceState.getBoolean("m_bSyncing", m_bSyncing);
    	m_bIsPCSync = savedInstanceState.getBoolean("m_bIsPCSync", m_bIsPCSync);
    	m_bManualSyncMode = savedInstanceState.getBoolean("m_bManualSyncMode", m_bManualSyncMode);
    	m_sLastProgressMessage = savedInstanceState.getString("m_sLastProgressMessage");
    	
    	m_bFinishedAutoSyncOnLaunch = savedInstanceState.getBoolean("m_bFinishedAutoSyncOnLaunch");
    	m_bAutoSyncOnLaunch = savedInstanceState.getBoolean("m_bAutoSyncOnLaunch");
    	
    	Log.d("DejaLink", "onRestoreInstanceState() m_bFinishedAutoSyncOnLaunch = " + m_bFinishedAutoSyncOnLaunch);
    }

    // save the current state of the app when it goes into the background
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
    	super.onSaveInstanceState(savedInstanceState);
    	
    	// The keys must match the ones read in onRestoreInstanceState.
    	savedInstanceState.putInt("m_iSyncInfo", m_iSyncInfo);
    	savedInstanceState.putLong("m_lLastSyncType", m_lLastSyncType);
    	savedInstanceState.putBoolean("m_bInTwoPartSync", m_bInTwoPartSync);
    	savedInstanceState.putBoolean("m_bSyncing", m_bSyncing);
    	savedInstanceState.putBoolean("m_bIsPCSync", m_bIsPCSync);
    	savedInstanceState.putBoolean("m_bManualSyncMode", m_bManualSyncMode);
    	savedInstanceState.putString("m_sLastProgressMessage", m_sLastProgressMessage);
    	
    	savedInstanceState.putBoolean("m_bFinishedAutoSyncOnLaunch", m_bFinishedAutoSyncOnLaunch);
    	savedInstanceState.putBoolean("m_bAutoSyncOnLaunch", m_bAutoSyncOnLaunch);
    	Log.d("DejaLink", "onSaveInstanceState() m_bFinishedAutoSyncOnLaunch = " + m_bFinishedAutoSyncOnLaunch);
    }
    
    public static boolean isMSMSync() {
    	return isMSMSync(false);
    }
    
    public static boolean isMSMSync(boolean bForce) {
    	// The result is cached in a static field and re-read from preferences only when bForce is
    	// set. mtpSyncMode 1 means not MSM. Any other value, including the default 0, means MSM.
    	if (DejaLink.isMSMSync == 0 || bForce) {
            if (App.getPrefLong("mtpSyncMode", 0L) == 1) {
            	DejaLink.isMSMSync = -1;
            } else {
            	DejaLink.isMSMSync = 1;
            }
    	}
    	
    	if (DejaLink.isMSMSync == 1)
			return true;
		else
			return false;
    }
    
	// WPD sync is never reported as active; the device and preference checks are still made
	public static boolean isWPDSync() {
        App.isGalaxyNexus();

        if (App.GetSdkVersion() >= 11) {
                App.GetSdkVersion();
        }

        App.getPrefLong("mtpSyncMode", 0L);

        return false;
	}	

	public static boolean isWPDSupported() {
        return isWPDSupported(false);
	}	
	
	public static boolean isWPDSupported(boolean bForce) {
        // SDK 11 and later is supported by default. mtpSyncMode 2 forces it off and 1 forces it
        // on. The MSM cache is refreshed too, so the two stay consistent.
        if (DejaLink.iWPDSupported == 0 || bForce) {
            if (App.GetSdkVersion() >= 11) {
                    DejaLink.iWPDSupported = 1;
            } else {
                    DejaLink.iWPDSupported = -1;
            }
            
            if (App.getPrefLong("mtpSyncMode", 0L) == 2)
                    DejaLink.iWPDSupported = -1;
            else if (App.getPrefLong("mtpSyncMode", 0L) == 1)
                    DejaLink.iWPDSupported = 1;

            // Refresh the cached MSM sync mode as well
            isMSMSync(true);
        }
        
        if (DejaLink.iWPDSupported == 1)
            return true;
        return false;
	}	
	
    public void wpdSyncWaitForPC() {
    	try {

			// Tell the PC we're waiting...
			Utility.stringToFile(App.getStorageLocationDb() + "wpdsync.pc", "WaitForPC\n" + new File(App.getStorageFileDb(getContext())).length());	

	    	// Request a media scan in the storage location so we can see the file on the PC
	    	if (App.GetSdkVersion() >= 11) {
	    		String sDbFile = App.getStorageLocationDb();
	    		MediaScan.scanFolder(getContext(), sDbFile, true);
	    	}
	    	
	    	wpdWaitHandler();
    	} catch (Exception e) {
    		 Log.e("DejaLink", "wpdSyncWaitForPC()", e);
    	}
    }

    public void wpdWaitHandler() {
        m_handler.postDelayed(new Runnable()
        {
               @Override
               public void run() 
               {
               	try {
               		// Polls every 2000 ms. wpdsync.pc is read first, and wpdsync_2.pc only when
               		// the first cannot be read. Polling continues only while the content starts
               		// with "WaitForPC". Any other content, or no file at all, ends the loop
               		// without syncing.
               		String sWPDFile = Utility.fileToString(App.getStorageLocationDb() + "wpdsync.pc");
               		if (sWPDFile == null)
               			sWPDFile = Utility.fileToString(App.getStorageLocationDb() + "wpdsync_2.pc");
               		
               		if (sWPDFile != null && sWPDFile.startsWith("WaitForPC"))
               			wpdWaitHandler();
               		else if (sWPDFile != null && sWPDFile.equalsIgnoreCase("WaitForDevice"))
               		{
               			removeWPDFile();
               			
               			// This replaces every ".db" in the path, e.g. "/x/data.db" becomes
               			// "/x/data_2.db". If that file exists it is copied over the main database
               			// and then deleted, so sync(4) sees the database the PC supplied.
               			String sDb_2 = App.getStorageFileDb(getContext()).replace(".db", "_2.db");
               			File file = new File(sDb_2);
               			if (file.exists()) {
               				Log.d("DejaLink", "Found db file with alternate name from PC, renaming");
               				
               				Utility.copyFile(sDb_2, App.getStorageFileDb(getContext()), true);
               				file.delete();
               			}
               			
               			sync(4);
               		}
               	} catch (Exception e) {
               		 Log.e("DejaLink", "wpdWaitHandler() thread.run()", e);
               	}
               }   	
        },2000);
    }

    public void removeWPDFile() {
    	File file = new File(App.getStorageLocationDb() + "wpdsync.pc");
    	if (file.exists()) {
    		file.delete();
        	
    		if (App.GetSdkVersion() >= 11) {
    			// Scanning after the delete lets the media store drop the file, so the PC no
    			// longer lists it.
    			MediaScan.scanFile(getContext(), file.getAbsolutePath());
    		}
    	}
    	
    	file = new File(App.getStorageLocationDb() + "wpdsync_2.pc");
    	if (file.exists()) {
    		file.delete();
        	
    		if (App.GetSdkVersion() >= 11) {
    			MediaScan.scanFile(getContext(), file.getAbsolutePath());
    		}
    	}

    }

    public static String getAdmobID() {
    	// clRegistered equal to 1 selects the registered ID.
    	if (App.getPrefLong("clRegistered", 0L) == 1)
    		return "ADMOB_ID_REGISTERED_PLACEHOLDER";
    	else
    		return "ADMOB_ID_UNREGISTERED_PLACEHOLDER";

    }
    
    public static int random(int iMax) {
    	// The result ranges from 0 to iMax - 1. iMax must be positive, or nextInt throws.
    	return m_cRandom.nextInt(iMax);
    }
    
	// Called when an incoming call has ended
    public static void onIncomingCallCompleted(Context context, String sIphoneNumber) {
    	
    	Log.d("DejaLink", "onIncomingCallCompleted() - " + sIphoneNumber);
    	
    	// Retrieve the latest call information...
    	ContactsSync.CallInfo cCallInfo = ContactsSync.getLastCallInfo(context, sIphoneNumber);
    	
    	// Open the database here if it is not encrypted and not open yet
    	if (!ClSqlDatabase.useEncryption(context) && App.DB == null)
    		App.initialize(context);

    	boolean bShowCallJournalDialog = false;
    	boolean bShowUnknownCallDialog = false;
    	
		Log.d("DejaLink", "onIncomingCallCompleted() AddUnknownContacts: " + App.getPrefLong(context, "addUnknownContacts", 1) + 
				", UseDejaJournal: " + App.getPrefLong(context, "useDejaJournal", 1) +
				", AddCallJournals: " + App.getPrefLong(context, "addCallJournals", 0) + 
				", DBAvailable: " + (App.DB != null) + ", ContextAvailable: " + (context != null));
    	
    	if (App.getPrefLong(context, "addUnknownContacts", 1) == 1) {
    		Log.d("DejaLink", "onIncomingCallCompleted() - Preference enabled, showing prompt (add unknown contact prompt)");
    		bShowUnknownCallDialog = true;
    	} else {
    		Log.d("DejaLink", "onIncomingCallCompleted() - Preference disabled, not showing prompt (add unknown contact prompt)");
    	}
	   	if (App.getPrefLong(context, "addCallJournals", 0) == 1) {
    		Log.d("DejaLink", "onIncomingCallCompleted() - Preference enabled for add journal prompt");
        	if (App.getPrefLong(context, "useDejaJournal", 1) == 1) {
        		bShowCallJournalDialog = true;
	    	}
    	} else {
    		Log.d("DejaLink", "onIncomingCallCompleted() - Preference disabled for add journal prompt");
    	}

    	// If App.DB is still null, for example because the database is encrypted and was not
    	// opened above, the lookup is skipped and the unknown-contact prompt stays on.
    	if (bShowUnknownCallDialog) { // Verify that it's not an existing contact, etc
        	ArrayList<Long> alContacts = null;
        	if (App.DB != null)
        		alContacts = App.DB.findContactByPhone(sIphoneNumber);
        	
        	if (alContacts != null && alContacts.size() > 0)
        		bShowUnknownCallDialog = false;
        }
    	
    	if (bShowCallJournalDialog || bShowUnknownCallDialog) {
    		Intent intent = new Intent(context, TransparentActivity.class);
    		// extraDisplayDialog is 1 for the unknown-contact prompt, 2 for the journal prompt and
    		// 3 for both.
    		if (bShowUnknownCallDialog && bShowCallJournalDialog)
    			intent.putExtra("extraDisplayDialog", 3);
    		else if (bShowUnknownCallDialog)
    			intent.putExtra("extraDisplayDialog", 1);
    		else if (bShowCallJournalDialog)
    			intent.putExtra("extraDisplayDialog", 2);
    		intent.putExtra("extraPhoneNumber", sIphoneNumber);
    		intent.putExtra("extraPhoneCallDuration", cCallInfo.DurationSeconds);
    		// FLAG_ACTIVITY_NEW_TASK is required because the context here may not be an Activity.
    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		context.startActivity(intent);
    	}
    	
    	// addCallJournals is 0 for off, 1 to prompt after the call and 2 to add the journal
    	// without asking. Both paths also require useDejaJournal to be 1.
    	if (App.getPrefLong(context, "addCallJournals", 0) == 2) { // 2 equals always add journal after call...
        	if (App.getPrefLong(context, "useDejaJournal", 1) == 1) {
        		Log.d("DejaLink", "onIncomingCallCompleted() - Adding journal entry automatically");
        		DejaLink.addJournalFromCallToDB(sIphoneNumber, cCallInfo.DurationSeconds, cCallInfo.Time);
        	} else {
        		Log.d("DejaLink", "onOutgoingCallCompleted() - Settings say to add journal after call, but UseDejaJournal disabled");
        	}
    	}
    }

    
	// Called when an outgoing call has ended
    public static void onOutgoingCallCompleted(Context context, String sIphoneNumber) {
    	
    	Log.d("DejaLink", "onOutgoingCallCompleted() - " + sIphoneNumber);

    	// Retrieve the latest call information...
    	ContactsSync.CallInfo cCallInfo = ContactsSync.getLastCallInfo(context, sIphoneNumber);
    	
    	// Open the database here if it is not encrypted and not open yet
    	if (!ClSqlDatabase.useEncryption(context) && App.DB == null)
    		App.initialize(context);

    	boolean bShowCallJournalDialog = false;
    	boolean bShowUnknownCallDialog = false;
    	
		Log.d("DejaLink", "onOutgoingCallCompleted() AddUnknownContacts: " + App.getPrefLong(context, "addUnknownContacts", 1) + 
				", UseDejaJournal: " + App.getPrefLong(context, "useDejaJournal", 1) +
				", AddCallJournals: " + App.getPrefLong(context, "addCallJournals", 0) + 
				", DBAvailable: " + (App.DB != null) + ", ContextAvailable: " + (context != null));
    	
    	if (App.getPrefLong(context, "addUnknownContacts", 1) == 1) {
    		Log.d("DejaLink", "onOutgoingCallCompleted() - Preference enabled, showing prompt (add unknown contact prompt)");
    		bShowUnknownCallDialog = true;
    	} else {
    		Log.d("DejaLink", "onOutgoingCallCompleted() - Preference disabled, not showing prompt (add unknown contact prompt)");
    	}
	   	if (App.getPrefLong(context, "addCallJournals", 0) == 1) {
    		Log.d("DejaLink", "onOutgoingCallCompleted() - Preference enabled for add journal prompt");
        	if (App.getPrefLong(context, "useDejaJournal", 1) == 1) {
        		bShowCallJournalDialog = true;
	    	}
    	} else {
    		Log.d("DejaLink", "onOutgoingCallCompleted() - Preference disabled for add journal prompt");
    	}

    	if (bShowUnknownCallDialog) { // Verify that it's not an existing contact, etc
        	ArrayList<Long> alContacts = null;
        	if (App.DB != null)
        		alContacts = App.DB.findContactByPhone(sIphoneNumber);
        	
        	if (alContacts != null && alContacts.size() > 0)
        		bShowUnknownCallDialog = false;
        }
    	
    	if (bShowCallJournalDialog || bShowUnknownCallDialog) {
    		Intent intent = new Intent(context, TransparentActivity.class);
    		if (bShowUnknownCallDialog && bShowCallJournalDialog)
    			intent.putExtra("extraDisplayDialog", 3);
    		else if (bShowUnknownCallDialog)
    			intent.putExtra("extraDisplayDialog", 1);
    		else if (bShowCallJournalDialog)
    			intent.putExtra("extraDisplayDialog", 2);
    		intent.putExtra("extraPhoneNumber", sIphoneNumber);
    		intent.putExtra("extraPhoneCallDuration", cCallInfo.DurationSeconds);
    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		context.startActivity(intent);
    	}
    	
    	if (App.getPrefLong(context, "addCallJournals", 0) == 2) { // 2 equals always add journal after call...
        	if (App.getPrefLong(context, "useDejaJournal", 1) == 1) {
	    		Log.d("DejaLink", "onOutgoingCallCompleted() - Adding journal entry automatically");
	    		DejaLink.addJournalFromCallToDB(sIphoneNumber, cCallInfo.DurationSeconds, cCallInfo.Time);
    		} else {
        		Log.d("DejaLink", "onOutgoingCallCompleted() - Settings say to add journal after call, but UseDejaJournal disabled");
        	}
    	}
	}
    
    /**
     * Calls to a simple intent to show the ringtone picker
     */    
    public void onShowRingtone() {
    	Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
    	intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
    	
		startActivity(intent);
    }
    
    public static boolean isSyncInProgress() {

    	boolean bSyncing = false;
    	
    	// Each sync service is checked first, then the flag on the current DejaLink activity. Any
    	// one of them syncing is enough.
    	if (WifiSyncService.Instance != null && WifiSyncService.Instance.isSyncing())
    		bSyncing = true;
    	else if (WirelessSyncService.Instance != null && WirelessSyncService.Instance.isSyncing())
    		bSyncing = true;
    	else if (AndroidSyncService.Instance != null && AndroidSyncService.Instance.isSyncing())
    		bSyncing = true;
    	else if (App.sDejaLink != null && App.sDejaLink.m_bSyncing)
    		bSyncing = true;
    	
		return bSyncing;
    }

    /**
     * Return true if less than 5 MB is free at the database storage location
     */
	public static boolean isStorageSpaceLow() {
		boolean bLowSpace = false;
		
		try {
			String sPath = App.getStorageLocationDb();
	    	// A missing or non-directory path counts as not low. Any exception also leaves the
	    	// result false.
	    	if (sPath == null || sPath.length() <= 0 || !(new File(sPath).isDirectory()))
	    		return false;

	        StatFs stat = new StatFs(sPath);
	        // Both factors are cast to double before multiplying, so a large volume cannot
	        // overflow int arithmetic. Example: 1200 blocks of 4096 bytes is 4,915,200 bytes,
	        // about 4.69 MB, which is reported as low.
	        double sdAvailSize = (double)stat.getAvailableBlocks() * (double)stat.getBlockSize();
	        //One binary megabyte equals 1,048,576 bytes.
	        double dMBAvailable = (sdAvailSize / 1048576);
	        int MIN_FREE_SPACE_MB = 5;
	        
	        if (dMBAvailable < MIN_FREE_SPACE_MB) {
	        	bLowSpace = true;
	        }
        } catch (Exception e) {
			Log.e("DejaLink", "isStorageSpaceLow()", e);
		}

		return bLowSpace;
    }
	
	public static String getUniqueDeviceID(Context context) {
		return getUniqueDeviceID(context, true);
	}
	
	// Returns the stored unique device id, creating and saving a new one if requested
	public static String getUniqueDeviceID(Context context, boolean bCreateIfNotFound) {
		SharedPreferences prefs;
		String sUniqueDeviceID = null; 
		prefs = context.getSharedPreferences("DejaOffice", Context.MODE_PRIVATE);

		if (prefs != null) {
			sUniqueDeviceID = prefs.getString("UniqueDeviceID", null);
			if (sUniqueDeviceID == null || sUniqueDeviceID.length() == 0) {
				if (bCreateIfNotFound) {
					sUniqueDeviceID = UUID.randomUUID().toString();

					// Save 
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("UniqueDeviceID", sUniqueDeviceID);
					editor.commit();
				}
			}
		}

		return sUniqueDeviceID;
	}
	
	/**
	 * This overwrites any stored ID. Storing null or an empty string makes the next
	 * getUniqueDeviceID(context, true) generate a new one.
	 */
	public static void setUniqueDeviceID(Context context, String sUniqueID) {
		SharedPreferences prefs;
		prefs = context.getSharedPreferences("DejaOffice", Context.MODE_PRIVATE);
		SharedPreferences.Editor  editor  = prefs.edit();
		editor.putString("UniqueDeviceID", sUniqueID);
		editor.commit();
	}

}
