package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PPPSync {
	public static interface PPPSyncCallback {
		void onStage(int iStage, int iPercent);
		void onComplete();
	}
	
	private Context m_cContext = null;
	private boolean m_bCancel = false;
	private boolean m_bRestartingService = false;	// If true, the sync is restarting the wireless sync service, do not send the onComplete
	
	private boolean m_bPurged = false;
	
	// Vars to let us know if we need to sync to the Android database (varies by sync partner)
	protected boolean m_bSyncToAndroidContact = false;
	protected boolean m_bSyncToAndroidCalendar = false;
	
	private ContactsSyncInterface m_cContactsSync = null;
	private CalendarSync m_cCalendarSync = null;
	
	private int m_iNoCategoryColor = -1;
	private int m_iNoCategoryColorIndex = -1;
		
	// ---------------------------------------------------------------------
	//	Auto ids of the records that have been synced, so they can be
	//	passed on to ContactsSync and CalendarSync
	// ---------------------------------------------------------------------
	private Hashtable<Long, Boolean> m_mapSyncedAutoidA = null;	// These hold the auto ids of records synced to the Android Contacts database
	private Hashtable<Long, Boolean> m_mapSyncedAutoidD = null;	// These hold the auto ids of records synced to the Android Calendar database
	private Hashtable<Long, Boolean> m_mapSyncedAutoidT = null;	// These hold the auto ids of records synced to the Android Tasks database
	private Hashtable<Long, Boolean> m_mapSyncedAutoidM = null;	// These hold the auto ids of records synced to the Android Memos database
	private Hashtable<Long, Boolean> m_mapSyncedAutoidH = null;	// These hold the auto ids of records synced to the Android Call Logs database
	private Hashtable<String, Long> m_mapTempIDToAutoIDD = null;
	
	// ---------------------------------------------------------------------
	// Cursors held while syncing, closed in onComplete()
	// ---------------------------------------------------------------------
	private Cursor m_cursorRecordsA = null;		// Contacts
	private Cursor m_cursorRecordsD = null;		// Calendar
	private Cursor m_cursorRecordsT = null;		// Tasks
	private Cursor m_cursorRecordsM = null;		// Memos
	private Cursor m_cursorRecordsH = null;		// Call History
	
	// Callbacks for ContactsSync and CalendarSync to report their progress
	private ContactsSync.SyncCallback m_cSyncCallbackA = null;
	private ContactsSync.SyncCallback m_cSyncCallbackD = null;
	
	public PPPSyncCallback m_cSyncCallback = null;
	
	// Category cache, keyed by upper case name
	private Hashtable<String, ClSqlDatabase.CategoryInfo> m_cCategories = null;
	
	private String[] m_sUserLabels = new String[9];	// So we do not have to keep looking up the actual user labels
	
	private int m_iUseOneCategoryForAllConduits = 0;
		
	// Packet counts that we keep track of when syncing via WiFi or BT
	private int m_iPacketsSyncedToWeb = 0;
	private int m_iPacketsSyncedToPC = 0;
	
	// Contact ids whose "hasHistory" flag needs to be updated
	protected Hashtable<Long, Boolean> m_hashChangedLinkedContactIds = new Hashtable<Long, Boolean>();
	
	//------------------------------------------------------------------------------------------
	//	During contact syncing we store some contact information here so we can perform contact
	//	linking afterwards
	//------------------------------------------------------------------------------------------
	public static class LinkInfo {
		String sNames;
		String sPhones;
		String sEmails;
		long lId;
	}
	
	public ArrayList<LinkInfo> m_listLinkInfo = new ArrayList<LinkInfo>();
	
	public void initialize() {
		Log.d("PPPSync", "initialize()");
		
		m_mapSyncedAutoidA = new Hashtable<Long, Boolean>();
		m_mapSyncedAutoidD = new Hashtable<Long, Boolean>();
		m_mapSyncedAutoidT = new Hashtable<Long, Boolean>();
		m_mapSyncedAutoidM = new Hashtable<Long, Boolean>();
		m_mapSyncedAutoidH = new Hashtable<Long, Boolean>();
		
		m_cContactsSync = ContactsSync.newInstance(m_cContext, null);
		m_cCalendarSync = new CalendarSync(m_cContext, null);
		
		m_bPurged = false;
		
		m_cSyncCallbackA = new ContactsSync.SyncCallback() {
			@Override
			public void updateStatus(int Conduit, int current, int total) {
				// Read/Write to the partner is the first 50%, Android Write is the other 50%
				int iPercent = total > 0 ? (current * 100 / total) : 0;
				// Contacts progress fills the first half of the stage. For example, 30 of 60 gives
				// 50%, which is halved to 25. The total > 0 check above keeps an empty set from
				// dividing by zero.
				iPercent /= 2; 
				if(Conduit == 2) {
					updateDisplay(12, calculatePercent(12, iPercent, 100));
				} else if(Conduit == 1) {
					updateDisplay(6, calculatePercent(6, iPercent, 100));
				}
			}
			@Override
			public void setConduit(int iConduit) {}
		};
		
		m_cSyncCallbackD = new ContactsSync.SyncCallback() {
			@Override
			public void updateStatus(int Conduit, int current, int total) {
				// Read/Write to the partner is the first 50%, Android Write is the other 50%
				int iPercent = total > 0 ? (current * 100 / total) : 0;
				// Calendar progress fills the second half of the stage. For example, 30 of 60
				// gives 50%, which maps to 50 + 25 = 75. This callback listens for conduits 12 and
				// 11, not 2 and 1, yet it reports to the same display stages 12 and 6.
				iPercent = 50 + (iPercent / 2); 
				if(Conduit == 12) {
					updateDisplay(12, calculatePercent(12, iPercent, 100));
				} else if(Conduit == 11) {
					updateDisplay(6, calculatePercent(6, iPercent, 100));
				}
			}
			@Override
			public void setConduit(int iConduit) {}
		};
		
		m_cContactsSync.setSyncCallback(m_cSyncCallbackA);
		m_cCalendarSync.setSyncCallback(m_cSyncCallbackD);
		
		m_cCategories = App.DB.getCategoryListMap(0, true);
		
		// We keep a local cache of the user fields, this way we dont have to
		// constantly hit the database
		int i = 0, iCount = m_sUserLabels.length;
		for(i=0; i < iCount; i++) {
			m_sUserLabels[i] = "";
		}
		getUserLabels();
		
		m_iUseOneCategoryForAllConduits = 0;
		
		// Attempt to pull in the "No Category" color, otherwise we will use white
		Cursor cursor = App.DB.getNoCategoryCursor();
		// If no "No Category" row exists, the color and index stay -1.
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				m_iNoCategoryColor = CL_Tables.Categories.ColorToAndroid(cursor.getString(2));
				m_iNoCategoryColorIndex = cursor.getInt(6);
			}
			cursor.close();
			cursor = null;
		}
		
		m_iPacketsSyncedToWeb = 0;
		m_iPacketsSyncedToPC = 0;
		
		m_hashChangedLinkedContactIds.clear();
		
		m_listLinkInfo.clear();
	}
		
	protected void syncFromAndroidDb() {
		Log.d("PPPSync", "syncFromAndroidDb() START");
		
		if(m_bSyncToAndroidContact) {
			Log.d("PPPSync", "syncFromAndroidDb() syncing contacts");
			m_cContactsSync.sync(-1L);
		}
		
		if(m_bSyncToAndroidCalendar) {
			Log.d("PPPSync", "syncFromAndroidDb() syncing calendar");
			m_cCalendarSync.sync(-1L);
		}
		
		Log.d("PPPSync", "syncFromAndroidDb() END");
	}
	
	private void syncToAndroidDb() {
		if(m_bSyncToAndroidContact) {
			Log.d("PPPSync", "syncToAndroidDb() syncing contacts");
			// Only the auto ids recorded during this sync are handed to ContactsSync and
			// CalendarSync.
			m_cContactsSync.sync(1L, hashTableToArray(m_mapSyncedAutoidA));
		}
		
		if(m_bSyncToAndroidCalendar) {
			Log.d("PPPSync", "syncToAndroidDb() syncing calendar");
			m_cCalendarSync.sync(1L, hashTableToArray(m_mapSyncedAutoidD));
		}
	}
		
	public void onComplete() {
		Log.d("PPPSync", "onComplete()");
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
		
		// While the wireless service is being restarted, the owner is not told the sync finished.
		// The cursors are still closed either way.
		if(m_cSyncCallback != null && m_bRestartingService == false) m_cSyncCallback.onComplete();
	}
		
	/**
	 * A null table gives null, not an empty list. Key order follows the Hashtable and is
	 * unspecified.
	 */
	private ArrayList<Long> hashTableToArray(Hashtable<Long, Boolean> table) {
		ArrayList<Long> array = null;
		Enumeration<Long> keys = null;
		Long lID;
		
		if(table != null) {
			array = new ArrayList<Long>();
			keys = table.keys();
			if(keys != null) {
				while(keys.hasMoreElements()) {
					lID = keys.nextElement();
					
					array.add(lID);
				}
			}	
		}
					
		return array;
	}

	private void addOrUpdateCategories(String sCategory, String sCategoryColor, String sColorIndex, int wirelessConduit) {
		String[] sCategories = null;
		String[] sCategoryColors = null;
		String[] sCategoryIndexes = null;
		int i = 0;
		int iCount = 0;
		int[] iColors = null;
		int[] iIndex = null;
		
		int iTempColorIndex = 0;
		
		ClSqlDatabase.CategoryInfo cInfo = null;
		boolean bUpdate = true;
		boolean bConduitAdded = false;

		try {
			// Categories are looked up in the cached category list
			if(m_cCategories != null) {
				if(sCategory != null && sCategory.length() > 0) {
					sCategories = sCategory.split(";");
					
					if(sCategoryColor != null) {
						sCategoryColors = sCategoryColor.split(",");
					}
					
					if(sColorIndex != null) {
						sCategoryIndexes = sColorIndex.split(",");
					}
					
					//-----------------------------------------------------------------------
					// Setup Colors, the color can come from one of these places.
					//	1) sCategoryColors has a specific color
					//	2) sColorIndex has a specific color index
					//	3) the existing category with the same name
					//-----------------------------------------------------------------------
					iCount = sCategories.length;
					if(iCount > 0) {
						iColors = new int[iCount];
						iIndex = new int[iCount];
						for(i=0; i < iCount; i++) {
							// A non-numeric index throws here. The outer catch then skips every
							// category in this call, not just this one.
							if(sCategoryIndexes != null && i < sCategoryIndexes.length && sCategoryIndexes[i] != null && sCategoryIndexes[i].length() > 0) {
								iIndex[i] = Integer.parseInt(sCategoryIndexes[i]);
							} else {
								iIndex[i] = -1;
							}
							
							// Look through the existing categories
							if(iIndex[i] == -1) {
								cInfo = m_cCategories.get(sCategories[i].toUpperCase());
								if(cInfo != null) {
									iIndex[i] = cInfo.m_iColorIndex; 
									iColors[i] = cInfo.m_iColor;
								}
							}
							
							// -2 means the "No Category" color
							if(iIndex[i] == -2) {
								iIndex[i] = m_iNoCategoryColorIndex;
							}
							
							// "ffffffff" is never taken as a color, and "fffffffe" maps to the "No
							// Category" color. In any other case without a usable color, the color
							// is reset to -1, even when it was just copied from an existing
							// category. It is then rederived from the index below.
							if(sCategoryColors != null && i < sCategoryColors.length && sCategoryColors[i] != null && sCategoryColors[i].length() > 0 && 
									sCategoryColors[i].equalsIgnoreCase("ffffffff") == false && sCategoryColors[i].equalsIgnoreCase("fffffffe") == false) {
								iColors[i] = CL_Tables.Categories.ColorToAndroid(sCategoryColors[i]);
							} else if(sCategoryColors != null && i < sCategoryColors.length && sCategoryColors[i] != null && sCategoryColors[i].length() > 0 && sCategoryColors[i].equalsIgnoreCase("fffffffe")) {
								iColors[i] = m_iNoCategoryColor;
							} else {
								iColors[i] = -1;
							}
							
							if(iColors[i] == -1 || iIndex[i] == -1) {
								// Look to see if the color is in the color set
								if(iIndex[i] == -1 && iColors[i] != -1) {
									// A color that matches the palette is snapped to that palette
									// entry. A color with no match leaves the index at -1.
									iTempColorIndex = CL_Tables.Categories.findCategoryIndex(iColors[i], true);
									iIndex[i] = iTempColorIndex;

									if(iTempColorIndex != -1) {
										iColors[i] = CL_Tables.Categories.COLORS[iIndex[i]];
									}
								}
								
								if(iIndex[i] == -1 && iColors[i] == -1) {
									cInfo = m_cCategories.get(sCategories[i].toUpperCase());
									if(cInfo != null) {
										iIndex[i] = cInfo.m_iColorIndex; 
										iColors[i] = cInfo.m_iColor;
									}
								}
								
								// Still no color, pick a random color from the set
								if(iIndex[i] == -1 && iColors[i] == -1) {
									iIndex[i] = CL_Tables.Categories.getRandomColorIndex();
									iColors[i] = CL_Tables.Categories.COLORS[iIndex[i]];
								}
								
								if(iIndex[i] != -1 && iColors[i] == -1) {
									// Only indexes below 25 are used to look up COLORS. Larger
									// indexes get a new random palette entry.
									if(iIndex[i] < 25) {
										// If the index is less than 25, we can safely use the index to look up the Android color set
										iColors[i] = CL_Tables.Categories.COLORS[iIndex[i]];
									} else {
										// If the index is 25 or more, we must choose a random color
										iIndex[i] = CL_Tables.Categories.getRandomColorIndex();
										iColors[i] = CL_Tables.Categories.COLORS[iIndex[i]];
									}
								}
							}
						}
					}
					
					// Note: categories are matched by name ignoring case
					for(i=0; i < iCount; i++) {
						cInfo = m_cCategories.get(sCategories[i].toUpperCase());
						bUpdate = true;
						bConduitAdded = false;
						
						// The category does not exist yet
						if(cInfo == null) {
							cInfo = new ClSqlDatabase.CategoryInfo();
							bUpdate = false;
							
							// reset all conduits, the current conduit is set below
							if(useOneCategoryForAllConduits() == false) {
								cInfo.m_bIsContact = false;
								cInfo.m_bIsCalendar = false;
								cInfo.m_bIsTask = false;
								cInfo.m_bIsMemo = false;
								cInfo.m_bIsExpense = false;
								cInfo.m_bIsHistory = false;
							}
						}
						
						switch(wirelessConduit) {
						case 1: 
							if(cInfo.m_bIsContact == false) {
								bConduitAdded = true;
								cInfo.m_bIsContact = true;
							}
							break;
						case 2:
							if(cInfo.m_bIsCalendar == false) {
								bConduitAdded = true;
								cInfo.m_bIsCalendar = true;
							}
							break;
						case 3: 
							if(cInfo.m_bIsTask == false) {
								bConduitAdded = true;
								cInfo.m_bIsTask = true;
							}
							break;
						case 4: 
							if(cInfo.m_bIsMemo == false) {
								bConduitAdded = true;
								cInfo.m_bIsMemo = true; 
							}
							break;
						case 6: 
							if(cInfo.m_bIsExpense == false) {
								bConduitAdded = true;
								cInfo.m_bIsExpense = true;
							}
							break;
						case 7: 
							if(cInfo.m_bIsHistory == false) {
								bConduitAdded = true;
								cInfo.m_bIsHistory = true;	
							}
							break;
						}
						
						// In one-category mode, every conduit flag is forced on, for both new and
						// existing categories.
						if(useOneCategoryForAllConduits()) {
							cInfo.m_bIsContact = true;
							cInfo.m_bIsCalendar = true;
							cInfo.m_bIsTask = true;
							cInfo.m_bIsMemo = true;
							cInfo.m_bIsExpense = true;
							cInfo.m_bIsHistory = true;
						}
						
						// Update the entry in the hashtable and database
						if(bUpdate == true) {
							// Check to see if the color has been modified or the conduit was added
							if(cInfo.m_iColor != iColors[i] && cInfo.m_iColorIndex != iIndex[i] && iColors[i] != 0 || bConduitAdded) {
								Log.d("PPPSync", "Updating category: " + sCategories[i] + ", ColorIndex: " + iIndex[i] + ", Color: " + iColors[i]);
								cInfo.m_iColor = iColors[i];
								cInfo.m_iColorIndex = iIndex[i];
								App.DB.updateCategory(cInfo.m_lID, cInfo);
							}
						} else {
							// Add the new record to the hashtable and the database
							Log.d("PPPSync", "Adding category: " + sCategories[i] + ", ColorIndex: " + iIndex[i] + ", Color: " + iColors[i]);
							cInfo.m_sName = sCategories[i];
							cInfo.m_iColor = iColors[i];
							cInfo.m_iColorIndex = iIndex[i];
							cInfo.m_lID = App.DB.addCategory(cInfo);
							// New categories are cached by their upper-case name. A second
							// occurrence of the same name, in this list or a later call, takes the
							// update path instead of adding again.
							m_cCategories.put(cInfo.m_sName.toUpperCase(), cInfo);
						}
					}	
				}
			}
		} catch (Exception ex) {
			Log.e("PPPSync", "addOrUpdateCategories()", ex);
			Log.d("PPPSync", "sCategory: \"" + sCategory + "\"");
			Log.d("PPPSync", "sCategoryColor: \"" + sCategoryColor + "\"");
			Log.d("PPPSync", "sColorIndex: \"" + sColorIndex + "\"");
		}
	}
	
	private String getCategoryColor(String sCategory) {
		String sColor = null;
		String[] sCategories = null;
		int iCount = 0;
		int i = 0;
		ClSqlDatabase.CategoryInfo cInfo = null;
		
		if(sCategory != null) {
			// Empty names are skipped, so ";Work;;Home;" yields two entries. Unknown names give
			// "0". For example, "Work;Home" with Home unknown gives "<Work color>,0". Null input
			// returns null; otherwise the result is never null but may be "".
			sCategories = sCategory.split(";");
			
			iCount = sCategories.length;
			sColor = "";
			for(i=0; i < iCount; i++) {
				if(sCategories[i].length() > 0) {
					cInfo = m_cCategories.get(sCategories[i].toUpperCase());
					if(sColor != null && sColor.length() > 0) {
						sColor += ",";
					}
					if(cInfo != null) {
						sColor += CL_Tables.Categories.AndroidToColor(cInfo.m_iColor);
					} else {
						sColor += "0";
					}
				}
			}
		}
		
		return sColor;
	}
	
	private String getCategoryIndex(String sCategory) {
		String sIndex = null;
		String[] sCategories = null;
		int iCount = 0;
		int i = 0;
		ClSqlDatabase.CategoryInfo cInfo = null;
		
		if(sCategory != null) {
			// This mirrors getCategoryColor. Unknown names give "-1", so "Work;Home" with Home
			// unknown gives "<Work index>,-1".
			sCategories = sCategory.split(";");
			
			iCount = sCategories.length;
			sIndex = "";
			for(i=0; i < iCount; i++) {
				if(sCategories[i] != null && sCategories[i].length() > 0) {
					cInfo = m_cCategories.get(sCategories[i].toUpperCase());
					if(sIndex != null && sIndex.length() > 0) {
						sIndex += ",";
					}
					if(cInfo != null) {
						sIndex += cInfo.m_iColorIndex;
					} else {
						sIndex += "-1";
					}
				}
			}
		}
		
		return sIndex;
	}
	
	public static void updateContactLinks(ArrayList<LinkInfo> list) {
		Log.d("PPPSync", "updateContactLinks() BEGIN");
		
		LinkInfo linkInfo = null;
		ClSqlDatabase.LinkingInfo info = null;
		int i = 0;
		ContentValues cv = null;
		
		for(i=0; i < list.size(); i++) {
			linkInfo = list.get(i);
			
			Log.d("PPPSync", "updateContactLinks() updating links for " + linkInfo.lId);
			
			// The names, phones and emails lists are tab-separated.
			info = App.DB.findLinkingInfo(linkInfo.sNames, linkInfo.sPhones, linkInfo.sEmails, "\t");
			if(info != null) {
				cv = new ContentValues();
				cv.put("multiContactIds", info.m_sMultipleContactIds);
				cv.put("multiContactNames", info.m_sMultipleContactNames);
				App.DB.updateContact(linkInfo.lId, cv);
			}
		}	
		
		// The list is always emptied, including entries for which no linking info was found.
		list.clear();
	}
	
	public void updateUserLabels() {
		int i = 0, iCount = 0;
		ContentValues cValue = null;
		String[] sWhereArgs = null;
		
		// All label updates are written in one transaction.
		App.DB.beginTransaction();
		
		iCount = m_sUserLabels.length;
		for(i=0; i < iCount; i++) {
			// Empty labels are skipped so they never blank a stored name. The array is 0-based and
			// userindex is 1-based, so slot 0 updates userindex 1.
			if(m_sUserLabels[i] != null && m_sUserLabels[i].length() > 0) {
				cValue = new ContentValues();
				cValue.put("name", m_sUserLabels[i]);
				sWhereArgs = new String[]{Integer.toString(i + 1)};
				App.DB.update(CL_Tables.Userfields.CONTENT_URI, cValue, "userindex=?", sWhereArgs);
			}
		}
		
		App.DB.endTransaction();
	}
	
	public void getUserLabels() {
		CL_Tables.Userfields.ClxUserField[] userfields = App.DB.getUserfieldsArray();
		// Copy no more labels than we have room for
		int iLength = userfields.length;
		// No more labels are copied than fit in m_sUserLabels. Any extra database labels are
		// ignored.
		if(m_sUserLabels.length < iLength) iLength = m_sUserLabels.length;
		for(int i=0; i < iLength; i++) {
			m_sUserLabels[i] = userfields[i].m_sName;
		}
	}
	
	private HashMap<String, Boolean> m_hashDefaultUserLabels = null;

	private boolean isUserLabelDefault(String sUserLabel) {
		boolean bIsDefault = false;
		
		if(sUserLabel != null && sUserLabel.length() != 0) {
			// The default labels are built once, from the user_field string with numbers 1 through
			// 9. Matching is exact and case-sensitive, and null or empty input is never a default.
			if(m_hashDefaultUserLabels == null) {
				m_hashDefaultUserLabels = new HashMap<String, Boolean>();
				String sUserField = m_cContext.getString(R.string.user_field);
				for(int i=1; i <= 9; i++) {
					String sDefault = Utility.getString(sUserField, Integer.toString(i));
					m_hashDefaultUserLabels.put(sDefault, true);
				}
			}
			
			if(m_hashDefaultUserLabels != null && m_hashDefaultUserLabels.containsKey(sUserLabel)) {
				bIsDefault = true;
			}
		}
		
		return bIsDefault;
	}
	
	public boolean useOneCategoryForAllConduits() {
		// 0 means not yet decided, 1 means true and -1 means false. If App.DB is null, the value
		// stays 0 and the method answers true without caching, so it checks again on the next
		// call.
		if(m_iUseOneCategoryForAllConduits == 0) {
			if(App.DB != null) {
				// Detect if the sync partner keeps categories per conduit
				String sSyncPartnerWirelessDisplayNamePC = App.DB.getPrefStr("wirelessDisplayNamePC", null);
				// A partner whose display name contains the checked text, in any case, keeps
				// categories per conduit.
				if(sSyncPartnerWirelessDisplayNamePC != null && sSyncPartnerWirelessDisplayNamePC.toLowerCase().indexOf("palm") >= 0) {
					m_iUseOneCategoryForAllConduits = -1;
				} else {
					m_iUseOneCategoryForAllConduits = 1; // True
				}
			}
		}
		
		if(m_iUseOneCategoryForAllConduits == -1) {
			return false;
		} else {
			return true;
		}
	}
	
	private void restartWirelessSyncService() {
		Log.d("PPPSync", "restartWirelessSyncService()");
		
		DejaLink.scheduleRestartWirelessSync(m_cContext);
	}
	
	protected void addChangedLinkedContactIds(String sList) {
		String[] sAutoIDs = CL_Tables.listToArray(sList, ";");
		int i = 0, iCount = 0;
		long lAutoID = 0;
	
		if(sAutoIDs != null) {
			iCount = sAutoIDs.length;
			for(i=0; i < iCount; i++) {
				// A non-numeric id throws NumberFormatException to the caller. An id already
				// present is stored once.
				lAutoID = Long.parseLong(sAutoIDs[i]);
				m_hashChangedLinkedContactIds.put(lAutoID, true);
			}
		}
	}
	
	protected void updateChangedLinkedContactIds() {
		Set<Map.Entry<Long, Boolean>> set = null;
		Iterator<Map.Entry<Long, Boolean>> iterator = null;			
		Map.Entry<Long, Boolean> map = null;
		ContentValues cValues = null;
		long lID = 0;
		int iCount = 0;
		
		Log.d("PPPSync", "updateChangedLinkedContactIds() START");
		
		cValues = new ContentValues();						
		App.DB.beginTransaction();
		
		set = m_hashChangedLinkedContactIds.entrySet();
		iterator = set.iterator();
		
		while(iterator.hasNext()) {
			map = iterator.next();
			lID = map.getKey();
			if(Record.hasHistory(m_cContext, lID)) {
				// hasHistory is set to 1 when the contact has history and 2 when it has none. The
				// same ContentValues object is reused, and its single key is overwritten on each
				// pass.
				cValues.put("hasHistory", 1);	// Has History
			} else {
				cValues.put("hasHistory", 2);	// No History
			}
			App.DB.updateContact(lID, cValues);
			
			iCount++;
		}

		App.DB.endTransaction();
		
		// Clear our list so we don't update again
		m_hashChangedLinkedContactIds.clear();
		
		Log.d("PPPSync", "updateChangedLinkedContactIds() END (" + iCount + " contacts)");
	}
	
	protected void addTempMapping(String sTempID, long lAutoID) {
		if(m_mapTempIDToAutoIDD == null){
			m_mapTempIDToAutoIDD = new Hashtable<String, Long>();
		}
		
		m_mapTempIDToAutoIDD.put(sTempID, lAutoID);
	}
	
	protected String getAttachmentsJSON(int iType, long lRecordID) {
		String sAttachments = "";
		String sFilename = "";
		long lID = 0;
		long lSize = 0;
		String sPath = "";
		ContentValues cValue = null;
		long lModified = 0;
		SimpleDateFormat sdf = null;
		JSONArray jsonArray = null;
		JSONObject jsonObject = null;
		long lCRC = 0;
		long lMasterID = 0;
		
		// The result is "" when there is no database or no attachments, never null.
		if(App.DB == null) return sAttachments;
		
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		cValue = new ContentValues();
		// Column 6 is formatted in UTC as "yyyy-MM-dd HH:mm:ss".
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		Cursor cAttachments = App.DB.getAttachments(iType, lRecordID);
		if(cAttachments != null) {
			for(boolean bMoveOk = cAttachments.moveToFirst(); bMoveOk; bMoveOk = cAttachments.moveToNext()){
				lID = cAttachments.getLong(0);
				lSize = cAttachments.getLong(7);
				sPath = cAttachments.getString(5);
				sFilename = cAttachments.getString(1);
				lModified = cAttachments.getLong(6);
				lCRC = cAttachments.getLong(8);
				lMasterID = cAttachments.getLong(9);
				
				if(jsonArray == null) jsonArray = new JSONArray();
				
				// An attachment that fails to serialize is logged and left out. The other
				// attachments are still returned.
				try {
					jsonObject = new JSONObject();
					jsonObject.put("id", lID); // unique id
					jsonObject.put("name", sFilename);
					jsonObject.put("modified", sdf.format(lModified));
					jsonObject.put("size", lSize);
					jsonObject.put("crc", lCRC);
					jsonObject.put("masterid", lMasterID);
					jsonArray.put(jsonObject);
				} catch (JSONException ex) {
					Log.e("PPPSync", "getAttachmentsJSON()", ex);
				}
			}
			cAttachments.close();
			cAttachments = null;
		}
		
		if(jsonArray != null) sAttachments = jsonArray.toString();
		
		return sAttachments;
	}
		
	/**
	 * This turns ";A;B;" into "A,B". Only one leading and one trailing semicolon are stripped, and
	 * every remaining ";" becomes ",".
	 */
	private String normalizeCategoryForWifi(String sCategories) {
		if(sCategories != null) {
			if(sCategories.startsWith(";")) sCategories = sCategories.substring(1);
			if(sCategories.endsWith(";")) sCategories = sCategories.substring(0, sCategories.length()-1);
			sCategories = sCategories.replace(";", ",");
		}
		return sCategories;
	}
	
	private Context getContext() { 
		return m_cContext;
	}
	
	public boolean isCanceling() {
		return m_bCancel;
	}

	/**
	 * An explicit setting replaces the lazy detection in useOneCategoryForAllConduits. Note that
	 * initialize() resets it to 0.
	 */
	public void setUseOneCategoryForAllConduits(boolean bUseOneCategoryForAllConduits) {
		if(bUseOneCategoryForAllConduits) {
			m_iUseOneCategoryForAllConduits = 1;	// True
		} else {
			m_iUseOneCategoryForAllConduits = -1;	// false
		}
	}
}
