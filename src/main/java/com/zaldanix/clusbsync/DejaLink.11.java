package com.zaldanix.clusbsync;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DejaLink extends BaseActivity implements TitleBarHelper.TitleBar{
	/**
	 * These static fields are shared by the whole process, not held per activity.
	 */
	static public long					m_lEncryptionTimeoutLastRefresh = 0;
	static public long					m_lEncryptionTimeoutTime = 0;
	static public boolean				m_bPrivatePasswordEntered;
	static public long					m_lPrivatePasswordExpirationTime;
	static public boolean				m_bPrivateExplicitlySet;
	
	private final Handler mMainHandler = new Handler(new HandlerCallback());	
	private boolean						m_bSyncing = false;
	
	private ArrayList<IconEntry>		m_cIconEntries = new ArrayList<IconEntry>();
	private int							m_iSyncingConduit = 0;
	
	private static boolean				m_bAutoSyncOnLaunch;
	public static void notifyXMPPChanges() {
		notifyXMPP("CHANGES");
	}
	public static void notifyXMPP(String sMessage) {
		// Sends to the client's own address, username@service. Does nothing when there is no
		// client.
		if (XMPPClient.Instance != null)
			XMPPClient.Instance.sendMessage(XMPPClient.Instance.getUsername() + "@" + XMPPClient.Instance.getService(), sMessage);
	}
	@Override
	protected boolean isUSBSyncing() {
		return m_bSyncing;
	}	
	protected long getLastSyncTime() {
		long lLastSyncTime = 0;
		
		if(App.DB != null) {
			long lSyncType = App.getPrefLong("syncType", 8);
			// Each sync type reads its own preference key, and 8 is the default when none is set.
			// Any other type leaves 0, which shows as "Never".
			if(lSyncType == 8)
				lLastSyncTime = App.DB.getPrefLong("cloudLastSyncA", 0);
			else if(lSyncType == 9) {
				lLastSyncTime = App.DB.getPrefLong("planPlusLastSync", 0);
				// PlanPlus uses the second key only when the first has no time.
				if(lLastSyncTime == 0)
					lLastSyncTime = App.DB.getPrefLong("planPlusLastSyncA", 0);
			}
			else if(lSyncType == 7 || lSyncType == 3 || lSyncType == 6)
				lLastSyncTime = App.DB.getPrefLong("lastSyncWifi", 0);
			else if(lSyncType == 2)
				lLastSyncTime = App.DB.getPrefLong("lastSyncCLSH", 0);
			else if(lSyncType == 1)
				lLastSyncTime = App.DB.getPrefLong("lastSyncUSB", 0);
		}
		
		return lLastSyncTime;
	}
	protected String getLastSyncTimeText(long lLastSyncTime) {
		// Zero or a negative time means no sync has ever happened.
		if(lLastSyncTime <= 0)
			return getString(R.string.Never);
		
		Calendar calNow = Calendar.getInstance();	
		Calendar calLastSync = Calendar.getInstance();
		ClxSimpleDateFormat sdfDow = new ClxSimpleDateFormat("EEEE");
		ClxSimpleDateFormat sdfDate = ClxSimpleDateFormat.getDateFormat(getContext());
		ClxSimpleDateFormat sdfTime = ClxSimpleDateFormat.getTimeFormat(getContext());
		
		calLastSync.setTimeInMillis(lLastSyncTime);
		boolean bToday = (calNow.get(Calendar.YEAR) == calLastSync.get(Calendar.YEAR) && calNow.get(Calendar.MONTH) == calLastSync.get(Calendar.MONTH)&& calNow.get(Calendar.DAY_OF_MONTH) == calLastSync.get(Calendar.DAY_OF_MONTH));
		
		// calNow is changed in place, so bToday must be worked out first. Calendar.add rolls over
		// month and year, so on 1 January this checks 31 December of the year before.
		calNow.add(Calendar.DAY_OF_MONTH, -1);//Subtract a day from now
		boolean bYesterday = (calNow.get(Calendar.YEAR) == calLastSync.get(Calendar.YEAR) && calNow.get(Calendar.MONTH) == calLastSync.get(Calendar.MONTH)&& calNow.get(Calendar.DAY_OF_MONTH) == calLastSync.get(Calendar.DAY_OF_MONTH));
		
		if(bToday)
			return Utility.getString(getString(R.string.last_sync_date_display_today_yesterday_time), getString(R.string.today), sdfTime.format(lLastSyncTime));
		else if(bYesterday)
			return Utility.getString(getString(R.string.last_sync_date_display_today_yesterday_time), getString(R.string.yesterday), sdfTime.format(lLastSyncTime));
		else
			return Utility.getString(getString(R.string.last_sync_date_display_dow_date_time), sdfDow.format(lLastSyncTime), sdfDate.format(lLastSyncTime), sdfTime.format(lLastSyncTime));
	}
	protected void updateLastSyncTimeDisplay() {
		try {
			TextView tvLastSync = (TextView) findViewById(R.id.TextViewLastSync);
			if(tvLastSync != null) {
				long lLastSyncTime = getLastSyncTime();
				
				String sLastSync = Utility.getString(getString(R.string.last_sync), getLastSyncTimeText(lLastSyncTime));
				// The XMPP times are shown only when the sync type is 8, pushSync is 1 and
				// xmppShowMessages is 1. Otherwise just the last sync line is shown.
				if(App.getPrefLong("syncType", 8) == 8) {
					//Show the PushSync stats
					if(App.getPrefLong("pushSync", 1) == 1) {
						if(App.getPrefLong("xmppShowMessages", 0) == 1) {
							long lXmppLastMessageReceived = App.getPrefLong("xmppLastMessageReceived", 0);
							long lXmppLastMessageSent = App.getPrefLong("xmppLastMessageSent", 0);
							long lXmppLastMessageEcho = App.getPrefLong("xmppLastMessageEcho", 0);
							
							String sXmppLastMessageReceived = getString(R.string.Never);
							String sXmppLastMessageSent = getString(R.string.Never);
							String sXmppLastMessageEcho = getString(R.string.Never);
							
							// A time of 0 keeps the "Never" text.
							if(lXmppLastMessageReceived != 0)
								sXmppLastMessageReceived = getLastSyncTimeText(lXmppLastMessageReceived);
							if(lXmppLastMessageSent != 0)
								sXmppLastMessageSent = getLastSyncTimeText(lXmppLastMessageSent);
							if(lXmppLastMessageEcho != 0)
								sXmppLastMessageEcho = getLastSyncTimeText(lXmppLastMessageEcho);
							
							String sMessageReceived = Utility.getString(getString(R.string.last_xmpp_message_received), sXmppLastMessageReceived);
							String sMessageSent = Utility.getString(getString(R.string.last_xmpp_message_sent), sXmppLastMessageSent);
							
							sLastSync += "\n" + sMessageReceived + "\n" + Utility.getString(getString(R.string.last_xmpp_message_echo), sXmppLastMessageEcho);
							long lPushSync = App.getPrefLong("pushSync");
							if (lPushSync == 1 || lPushSync == 3)
								sLastSync += ", " + (XMPPClient.Instance != null && XMPPClient.Instance.isConnected() ? getString(R.string.enabled) : getString(R.string.disabled));
						}
					}
				}
				
				tvLastSync.setText(sLastSync);
				tvLastSync.setVisibility(View.VISIBLE);
			}
		} catch(Exception ex) {
			Log.e("DejaLink", "updateLastSyncTimeDisplay()", ex);
		}
	}
	public class DejaLinkSyncCallback implements ContactsSync.SyncCallback {
		@Override
		public void updateStatus(int stage, int current, int max) {
			Bundle bundle = new Bundle();
			bundle.putInt("STAGE", stage);
			// The Message has only two int args, so current and max go in arg1 and arg2 with what
			// = 2, and the stage goes in a Bundle. Sending through mMainHandler runs the update on
			// the thread that built the activity, not on the sync thread that calls this.
			Message msg = Message.obtain(mMainHandler, 2, current, max);
			msg.setData(bundle);
			mMainHandler.sendMessage(msg);
		}
		@Override
		public void setConduit(int iConduit) {
			// Only conduits 65 and 68 are mapped, to 1 and 2. Any other value leaves
			// m_iSyncingConduit as it was.
			switch(iConduit) {
			case 65:
				m_iSyncingConduit = 1;
				break;
			case 68:
				m_iSyncingConduit = 2;
				break;
			}
		}
	}
	
	public static boolean isBluetoothSupported(Context cContext) {
		// Needs API 5 or later and none of the listed device types.
		return !App.isNook() && !App.isNookHD() && !App.isBlackBerry(cContext) && !App.isChrome() && (App.GetSdkVersion() >= 5);
	}
	public static boolean isPushSyncAvailable(Context cContext) {
		return !App.isBlackBerry(cContext);
	}
	public static void logInstalledApplications(Context cContext) {
		try
		{
			List<ApplicationInfo> packages;
			PackageManager pm = cContext.getPackageManager();
			packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
			
			if(packages != null)
			{
				int nCount = packages.size();
				int idx;
				
				for(idx=0; idx < nCount; idx++)
				{
					ApplicationInfo packageInfo = packages.get(idx);
					Log.d("DejaLink", "AppName: " + packageInfo.loadLabel(cContext.getPackageManager()).toString() + ", PackageName: " + packageInfo.packageName);
				}
			}
		}
		catch(Exception ex)
		{
			Log.e("DejaLink", "logInstalledApplications()", ex);
		}
	}
	public static boolean isApplicationInstalledThatSyncsToNativeDJOAccount(Context cContext) {
		return App.isApplicationInstalled(cContext, "com.intsig.BCRLite");
	}
	public static boolean useContactAccounts() {
		return false;
	}
	/**************************************************************************************
	*FUNCTION: addJournalFromCallToDB()
	*PURPOSE: Add a new journal entry whenever a phone call is attempted
	**************************************************************************************/
	public static void addJournalFromCallToDB(String sPhone, int iSeconds, long lStartDateTime) {
		String sSubject = sPhone;
		long lNow = System.currentTimeMillis();
		
		ContentValues cv = new ContentValues();
		try {
			// A leading "+" is dropped so the contact lookup and the subject both use the number
			// without it, e.g. "+4412345" becomes "4412345".
			if(sPhone != null && sPhone.startsWith("+"))
				sSubject = sPhone.substring(1);
			
			if(App.DB != null) {
				String sContactIds = null;
				String sContactNames = null;
				boolean bPrivate = false;
				
				ArrayList<Long> elContactIds = App.DB.findContactByPhone(sSubject);
				// With no matching contact, ids and names stay null and the phone number alone is
				// the subject.
				if(elContactIds != null && elContactIds.size() > 0) {
					int idx;
					int nCount = elContactIds.size();
					
					sContactIds = "";
					sContactNames = "";
					for(idx=0; idx < nCount; idx++) {
						long lContactId = elContactIds.get(idx);
						Cursor cur = App.DB.getContact(lContactId);
						if(cur != null) {
							if(cur.moveToFirst()) {
								// The ";" goes in only between entries, and ids and names are
								// added in the same branch, so the two lists stay the same length
								// and in the same order.
								if(sContactIds.length() > 0) {
									sContactIds += ";";
									sContactNames += ";";
								}
								sContactNames += cur.getString(102);
								sContactIds += Long.toString(lContactId);
								
								// If any matched contact is private, the whole journal entry is
								// marked private.
								if(cur.getInt(128) == 1)
									bPrivate = true;
							}
							cur.close();
						}
					}
				}
				else
					Log.d("DejaLink", "addJournalFromCallToDB() Unable to find contact with this phone number, using phone number as subject");
				
				int nMinutes = 0;
	
				// Rounds up to whole minutes, so 1 to 60 seconds give 1, 61 gives 2, and 0 gives
				// 0.
				nMinutes = (iSeconds + 59) / 60;//Round it up to the next minute...
				// A start time of 0 means the call's start is unknown, so the entry is stamped
				// with the current time.
				if(lStartDateTime == 0)//If the start date and time of this call is unknown, just use now.
					lStartDateTime = lNow;
				
				cv.put("subject", sSubject);
				cv.put("timeStamp", lStartDateTime);
				cv.put("private", (bPrivate == true ? 1 : 0));
				cv.put("modifiedHH", lNow);
				cv.put("contactIds", CL_Tables.normalizeList(sContactIds));
				cv.put("contactNames", CL_Tables.normalizeList(sContactNames));
				cv.put("type", 3);
				cv.put("duration", nMinutes);
	
				History.insert(cv);
				Log.d("DejaLink", "addJournalFromCallToDB() " + sSubject + ", " + nMinutes + " minutes");
			}
			else
				Log.d("DejaLink", "addJournalFromCallToDB() database is unavailable");
		}
		catch(Exception ex) {
			Log.e("DejaLink", "addJournalFromCallToDB()", ex);
		}
	}
	/*Software: Android version 4.0 or and above
	Input: none
	Desc: check whether device uses MTP(Media Transfer Protocol) mode
	*/
	public static boolean isMTP() {
		// API 14 and up count as MTP, except on the HTC One X.
		boolean isMTP = (App.GetSdkVersion() >= 14);	// return false if running on older version.
		//Disabled for the HTC One X
		if (App.isHTCOneX())
			isMTP = false;
		
		return isMTP;	
	}
	/**
	 * -1 means the value has not been worked out yet. After the first call the device check is not
	 * run again for the life of the process.
	 */
	static int iOldMountLogicSupported = -1;//Used to cache this data
	public static boolean isOldMountLogicSupported() {
		//Device specific instructions
		if(iOldMountLogicSupported == -1) {
			if(App.isHTCOne() || App.isGalaxyNote())
				iOldMountLogicSupported = 0;		//Off
			else
				iOldMountLogicSupported = 1;		//On
		}
		return (iOldMountLogicSupported == 1);
	}
	protected void onTemplates(){
		// Below ECLAIR this returns without any message.
		if(App.GetSdkVersion() < Build.VERSION_CODES.ECLAIR)
			return;
		Log.d("DejaLink", "onTemplates()");
		
		// The database has to open before the list activity starts. If it fails, only a toast is
		// shown.
		if(App.openDatabase(getApplicationContext()))
		{
			Intent intent = new Intent(getContext(), TemplateListActivity.class);
			startActivity(intent);
		}
		else
			toastMessage(getString(R.string.sync_error_sdcard_not_available));
	}
	
	protected void onPlanning(){
		Log.d("DejaLink", "onTemplates()");
		
		if (App.openDatabase(getApplicationContext())) {
			Intent intent = new Intent(getContext(), PlanningListActivity.class);
			startActivity(intent);
		}
		else
			toastMessage(getString(R.string.sync_error_sdcard_not_available));
	}
	
	@Override
	public void onLocationResult(int iTypeID, boolean bCanceled, LocationPickerDialog.LocationInfo pInfo) {
		Log.d("DejaLink", "onLocationResult(" + iTypeID + ", " + bCanceled + ") " + pInfo.saveToString());
	}
	
	protected void onEmail(){
		try
		{
			boolean bInstalled;
			String  sPackageName = "com.zaldanix.k9email";
			
			bInstalled = App.isApplicationInstalled(getContext(), "com.zaldanix.k9email");
			// Falls back to the debug package. sPackageName is updated along with the check so the
			// component below names the package that was found.
			if(bInstalled == false)
			{
				sPackageName = "com.zaldanix.k9email.debug";
				bInstalled = App.isApplicationInstalled(getContext(), "com.zaldanix.k9email.debug");
			}
			
			if(bInstalled == false)
			{
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
				
				alertDialog.setTitle(R.string.app_name);
				alertDialog.setMessage(R.string.must_install_dejaemail);
				alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which)
					{
					}
				});
				alertDialog.setNegativeButton(R.string.Cancel, null);
				alertDialog.show();
				
				return;
			}
			
			Intent intent = new Intent("android.intent.action.MAIN"); 
			intent.setComponent(new ComponentName(sPackageName, "com.fsck.k9.activity.Accounts")); 
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			startActivityForResult(intent, 1);
		}
		catch(Exception ex) {
			Log.e("DejaLink", "onEmail()", ex);
		}
	}
	
	private String getTodayShortInfoPlanPlus() {
		int	lEvents = 0;
		int	lTasks = 0;
	  	// Private records are included only when they are not being hidden.
	  	ArrayList<Record> allUpcomingReminders = Record.getTodayList(getContext(), !m_bHidePrivate, false, null);
			
	  	if(allUpcomingReminders != null) {
	  		// Events and tasks are counted with separate checks. With neither, the result is an
	  		// empty string.
	  		for(Record event : allUpcomingReminders) {
	  			if(event instanceof Record.Event) {
	  				lEvents++;
	  			}
	  			if(event instanceof Record.Task)
	  				lTasks++;	
	  		}
	  	}
	  	
	  	String sShortInfo = "";
	  	if(lEvents > 0 && lTasks > 0) {
    		sShortInfo = Utility.getString(getString(R.string.today_short_info_both), Integer.toString(lEvents), Integer.toString(lTasks));
	  	} else if(lEvents > 0) {
	  		sShortInfo = Utility.getString(getString(R.string.today_short_info_appointments), Integer.toString(lEvents));
	  	} else if(lTasks > 0) {
	  		sShortInfo = Utility.getString(getString(R.string.today_short_info_tasks), Integer.toString(lTasks));
	  	}
	  	
	  	return sShortInfo;
	}
	
	public static Intent getLaunchIntent(Context cContext) {
		return new Intent(cContext, DejaLink.class);
	}
	@Override
	public boolean onTitleBar(int iAction) {
		return false;
	}
	@Override
	protected int getActivityBackgroundColor() {
		if (App.useNewInterface(getContext()))
			return App.Colors.ColorMainScreenBackground;
		else
			return super.getActivityBackgroundColor();
	}
	
	@Override
	public long getAddDate() {
		return 0;
	}
	private class IconListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return (m_cIconEntries.size());
		}
		@Override
		public Object getItem(int position) {
			return (m_cIconEntries.get(position));
		}
		@Override
		public long getItemId(int position) {
			return ((IconEntry)m_cIconEntries.get(position)).m_iID;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			IconEntry cIconEntry;
			TextView  tvName;
			ImageView ivIcon;
			
			cIconEntry = (IconEntry) getItem(position);
			
			final View view;
			
			// A recycled row is reused instead of being inflated again.
			if(convertView == null)
				view = View.inflate(DejaLink.this, R.layout.main_icon_entry, null);
			else
				view = convertView;
			
			tvName = (TextView) view.findViewById(R.id.TextViewName);
			ivIcon = (ImageView) view.findViewById(R.id.ImageViewIcon);
			
			ivIcon.setImageResource(cIconEntry.m_iIconID);
			tvName.setText(cIconEntry.m_sName);
			
			// The short info view's visibility is set only in PlanPlus. In other modes a row keeps
			// the visibility from its layout.
			if (App.isPlanPlus(getContext())) {
				// Short info is shown only for the today icon
				if (cIconEntry.m_iID == 9) {
					view.findViewById(R.id.textViewShortInfo).setVisibility(View.VISIBLE);
					((TextView)view.findViewById(R.id.textViewShortInfo)).setText(getTodayShortInfoPlanPlus());
				}
				else {
					view.findViewById(R.id.textViewShortInfo).setVisibility(View.GONE);
				}
			}
			BaseActivity.updateFont(tvName);
			return(view);
		}
	}
	private class IconEntry {
		public int		m_iID;
		public String	m_sName;
		public int		m_iIconID;
		
		public IconEntry(int iID, String sName, int iIconID) {
			m_iID = iID;
			m_sName = sName;
			m_iIconID = iIconID;
		}
	}
	/**
	 * Setting both times to 0 makes the encryption timeout count as not set.
	 */
	public static void invalidateEncryptionTimeout() {
		m_lEncryptionTimeoutLastRefresh = 0;
		m_lEncryptionTimeoutTime = 0;
	}

	/**
	 * Clears all three privacy fields together, so the password has to be entered again.
	 */
	public static void  invalidatePrivacyPassword() {
		m_bPrivatePasswordEntered = false;
		m_lPrivatePasswordExpirationTime = 0;
		m_bPrivateExplicitlySet = false;
	}
	
	public static boolean isAutoSyncAndCloseMode() {
		return m_bAutoSyncOnLaunch;
	}
	
	public static boolean isPrivacyExplicitlySet() {
		return m_bPrivateExplicitlySet;
	}
	private boolean launchLastActivity() {
		return(false);
	}
	
	public static void setPrivacyExplicitlySet(boolean bPrivateExplicitlySet) {
		m_bPrivateExplicitlySet = bPrivateExplicitlySet;
	}
	
	private void onPlanPlusEnableAutoSyncPrompt() {
		// The prompted flag is saved before the dialog opens, so the prompt counts as shown even
		// if the user leaves without choosing. Both buttons start a sync, and only Yes turns on
		// autosync.
		App.setPrefLong(getContext(), "planPlusAutosyncPrompted", 1);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.autosync_now_available);
		builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				App.setPrefLong(getContext(), "planPlusAutoSync", 1);
				syncPlanPlus(true);
			}
		});
		builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				syncPlanPlus(true);
			}
		});
		builder.show();
	}	
	protected ArrayList<String> getPermissionsForNativeSync() {
		// Returns an empty list, not null, so callers can always check the size.
		if(!App.isNativeSyncSupported())
			return new ArrayList<String>();
			
		
		//Discover what permissions we need to sync with Android...
		boolean bSyncContacts = (App.getPrefLong(getContext(), "syncAndroidContactsToPC") == 1);
		boolean bSyncCalendar = (App.getPrefLong(getContext(), "syncAndroidCalendarToPC") == 1);
		
		ArrayList<String> elPermissionsRequired = new ArrayList<String>();
		// A permission is added only when its sync is on and it is not yet granted. An empty
		// result means nothing needs to be asked for.
		if(bSyncContacts && !hasPermission(Manifest.permission.READ_CONTACTS))
			elPermissionsRequired.add(Manifest.permission.READ_CONTACTS);
		if(bSyncContacts && !hasPermission(Manifest.permission.WRITE_CONTACTS))
			elPermissionsRequired.add(Manifest.permission.WRITE_CONTACTS);
		
		if(bSyncCalendar && !hasPermission(Manifest.permission.READ_CALENDAR))
			elPermissionsRequired.add(Manifest.permission.READ_CALENDAR);
		if(bSyncCalendar && !hasPermission(Manifest.permission.WRITE_CALENDAR))
			elPermissionsRequired.add(Manifest.permission.WRITE_CALENDAR);
		
		return elPermissionsRequired;
	}
	protected void onLongClickSyncPlanPlus() {
		if(App.isPlanPlus(getContext())) {
			ArrayList<GenericOptionList.GenericOption> elOptions = new ArrayList<GenericOptionList.GenericOption>();
			elOptions.add(new GenericOptionList.GenericOption(0L, getString(R.string.action_reread_all_data)));
			elOptions.add(new GenericOptionList.GenericOption(1L, getString(R.string.Sync)));
			
			showGenericSelection(elOptions, null, false, new BaseActivity.SelectionDlgCallback() {
				@Override
				public void onResult(ArrayList<Object> elResult, boolean[] lId, int iSelectType) {
					// Cancel or an empty selection does nothing, so no sync starts.
					if(elResult != null && elResult.size() > 0) {
						GenericOptionList.GenericOption go = (GenericOptionList.GenericOption)elResult.get(0);
						// The reread flags are set and the tracking times cleared before
						// onClickSync, so the sync that follows rereads all data. Option 1 only
						// syncs.
						if(go.m_lID == 0) {
							App.DB.setPrefLong("planPlusRereadHH", 1);
							App.DB.setPrefLong("planPlusRereadCloud", 1);
							App.setPrefStr("purge", "");
							
							App.setPrefLong("lastTrackCheck_PreTime_Contacts", 0);
							App.setPrefLong("lastTrackCheck_PreTime_Events", 0);
							App.setPrefLong("lastSync_PcTime_PreProcessed", 0);
							App.setPrefLong("lastSync_PcTime_PreProcessedEvents", 0);
							App.setPrefLong("lastSyncToAndroid", 0);
						}
						Log.d("DejaLink", "onLongClickSyncPlanPlus() user long clicked sync button");
						onClickSync();
					}
				}
				
				@Override public void onCancel() {}
			});
		}
	}
}
