package com.zaldanix.clusbsync;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudSync {
    private String      m_sURL        = null;
    private String      m_sRedirect   = null;
    private String      m_sUsername   = null;
    private String      m_sPassword   = null;
    private String      m_sSession    = null;
    private String      m_sDeviceId   = null;
    private long        m_lServerDiff = 0;
    private long        m_lModifiedA  = 0;
    private long        m_lModifiedD  = 0;
    private long        m_lModifiedT  = 0;
    private long        m_lModifiedM  = 0;
    private long        m_lModifiedH  = 0;
    private long        m_lModifiedY  = 0;
    private int[]       m_iSync       = {1, 1, 1, 1, 1, 1};

    private Context     m_cContext    = null;
    private long        m_lSyncStart  = 0;
    private boolean     m_bRereadPC   = false;
    private boolean     m_bRereadHH   = false;
    private boolean     m_bCancel     = false;
    private boolean     m_bLastSyncSucceeded = false;

    private boolean     m_bSyncToAndroidContact = false;
    private boolean     m_bSyncToAndroidCalendar = false;

    private ContactsSyncInterface m_cContactsSync = null;
    private CalendarSync m_cCalendarSync = null;

    public static String sResultMessage;
    public static String sResultUrl;
    public static int iResultWarning;

    private static final int [] m_iTypes;
    private static final String [] m_sTables;
    private static long[] m_lastSyncTime;

    private int m_iCurrentType  = 0;

    // Progress interface
    public interface Callback {
        void    onStage(int iStage, int iPercent);
        void    onComplete();
    }

    public  Callback m_cSyncCallback    = null;
    private int      m_iStageMode = 0;      // 1 when not syncing with Android contacts or calendar

    public  ArrayList<PPPSync.LinkInfo> m_listLinkInfo = new ArrayList<>();

    private final int[] m_Stages             = {0, 10, 20, 30, 40, 45, 48, 50, 60, 70, 75, 80, 85, 90, 95, 100};
    private final int[] m_StagesNoAndroid    = {0, 10, 20, 30, 40, 45, 50, 60, 60, 70, 80, 90, 95, 98, 100, 100};

    private boolean     m_bCloudChanged = false;
    private boolean     m_bDeviceChanged = false;
    private boolean     m_bSyncAttachments = false;
    private boolean     m_bSyncAttachmentsCloud = false;

    private JSONArray getData(int iType, long lLastSync, int iOffset) {
        String sUrl = m_sURL + "getdata.php";
        JSONObject joRequest = new JSONObject();
        JSONArray joData = null;
        String sTable = m_sTables[iType];
        long lModified = 0;

        if (iType == 0)
            lModified = m_lModifiedA;
        else if (iType == 1)
            lModified = m_lModifiedD;
        else if (iType == 2)
            lModified = m_lModifiedT;
        else if (iType == 3)
            lModified = m_lModifiedM;
        else if (iType == 4)
            lModified = m_lModifiedH;
        else if (iType == 5)
            lModified = m_lModifiedY;

        if (m_bRereadPC) {
            Log.d("CloudSync", "getData(" + (char) m_iTypes[iType] + ") getting all record since Reread is true");
        } else {
            if (lLastSync > lModified + m_lServerDiff) {
                Log.d("CloudSync", "getData(" + (char) m_iTypes[iType] + ") skipping since server unmodified");
                return joData;
            }

            if (lLastSync == 0)
                Log.d("CloudSync", "getData(" + (char)m_iTypes[iType] + ", No Modified Time)");
            else
                Log.d("CloudSync", "getData(" + (char) m_iTypes[iType] + "," + DateToString(lLastSync - m_lServerDiff) + ")");
        }

        try {
            joRequest.put("Session", m_sSession);
            joRequest.put("Table", sTable);

            if (!m_bRereadPC && lLastSync > 0)
                joRequest.put("Modified", DateToString(lLastSync - m_lServerDiff));

            joRequest.put("Limit", "100");
            joRequest.put("Offset", "" + iOffset);

            JSONObject jo = getInetJson(sUrl, joRequest);

            if (jo != null) {
                Log.d("CloudSync", "Object: " + jo.toString());
                joData = jo.getJSONArray(sTable);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (joData != null) {
            Log.d("CloudSync", "getData() returning " + joData.length() + " records");
        } else {
            Log.d("CloudSync", "getData() error getting records");
        }

        return joData;
    }//getData()

    private boolean getContactPhoto(String sPhotoId, long lContactId) {
        Log.d("CloudSync", "getContactPhoto() " + sPhotoId);
        String sUrl = m_sURL + "get_photo.php";
        JSONObject joRequest = new JSONObject();

		try {
			joRequest.put("Session", m_sSession);
			joRequest.put("Id", sPhotoId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

        byte[] bReturn = getInetData(sUrl, joRequest.toString().getBytes());

        if (bReturn.length > 10) {
            String sPath = App.getStorageLocationPictures() + "picture_" + lContactId + ".jpg";

            Utility.binaryToFile(sPath, bReturn, 0, bReturn.length);

            return true;
        }

        return false;
    }//getContactPhoto()

    private int login() {
        return login(null);
    }//login()

    private int login(Bundle bExtraInfo) {
        if (m_sUsername == null || m_sUsername.length() == 0 || m_sPassword == null || m_sPassword.length() == 0) {
            Log.d("CloudSync", "login() skipping login, username or password not set");
            return 1;
        }

        String sUrl = m_sURL + "login.php";
        JSONObject joRequest = new JSONObject();

        try {
            joRequest.put("Username", m_sUsername);
            joRequest.put("Password", Utility.md5(m_sPassword));
            joRequest.put("DeviceId", m_sDeviceId);
            joRequest.put("Build", Utility.getVersionCode(m_cContext));
            joRequest.put("Platform", 3);
            joRequest.put("Version", Build.VERSION.RELEASE);

            if (bExtraInfo != null) {
                for (String s : bExtraInfo.keySet()) {
                    joRequest.put(s, bExtraInfo.get(s));
                }
            }

            // Send the sync start and native contacts/calendar setting
            String sInfo = "Sync=" + CloudSyncService.m_syncStart;
            if (m_bSyncToAndroidContact || m_bSyncToAndroidCalendar) {
                sInfo += ";Native=";
                sInfo += (m_bSyncToAndroidContact ? "A" : "");
                sInfo += (m_bSyncToAndroidCalendar ? "D" : "");
            }

            // Send in the info on if cloud and how often it syncs
            if (App.DB != null) {
                long lAutoSyncTime = App.DB.getPrefLong("cloudAutoSyncTime", 0) / 60000;
                sInfo += ";Push=" + App.DB.getPrefLong("pushSync", 1);
                sInfo += ";Auto=" + lAutoSyncTime;
            }

            joRequest.put("Info", sInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject jo = getInetJson(sUrl, joRequest);

        if (jo != null) {
            Log.d("CloudSync", "Login response: " + jo.toString());

            m_sSession = jsonGetString(jo, "Session");
            String sServerTime = jsonGetString(jo, "Servertime");
            m_lModifiedA = jsonGetDate(jo, "ModifiedA");
            m_lModifiedD = jsonGetDate(jo, "ModifiedD");
            m_lModifiedT = jsonGetDate(jo, "ModifiedT");
            m_lModifiedM = jsonGetDate(jo, "ModifiedM");
            m_lModifiedH = jsonGetDate(jo, "ModifiedH");
            m_lModifiedY = jsonGetDate(jo, "ModifiedY");

            long lServerTime = StringToDate(sServerTime);
            m_lServerDiff = System.currentTimeMillis() - lServerTime;

            String sMessage = jsonGetString(jo, "Message");
            String sUrl2    = jsonGetString(jo, "Url");
            int iResultCode  = jsonGetInt(jo, "Result", -1);
            int iWarning  = jsonGetInt(jo, "Warning", -1);

            m_bSyncAttachments = jsonGetBoolean(jo, "Files", false);
            if (!m_bSyncAttachmentsCloud)
                m_bSyncAttachments = false;

            Log.d("CloudSync", "Sync Attachments: " + m_bSyncAttachments);

            if (jsonGetBoolean(jo, "DeviceWipe", false)) {
                if (bExtraInfo == null || !bExtraInfo.containsKey("DeviceWipeComplete") || !bExtraInfo.getBoolean("DeviceWipeComplete"))
                    onDeviceWipe();
            }

            if (m_sSession != null && m_sSession.length() > 0 && iResultCode == 0) {
                if (iWarning > 0 && sMessage.length() > 0) {
                    iResultWarning = iWarning;
                    sResultMessage = sMessage;
                    sResultUrl = sUrl2;
                }
                return 0;
            } else if (iResultCode == 2) {
                // We got a redirect request, so we need to auth again on the new server
                m_sRedirect = sUrl2;
                String sReturn = m_sURL;
                m_sURL = m_sRedirect + "/v1/";

                if (!m_sURL.contentEquals(sReturn) && login() == 0) {
                    return 0;
                }

                m_sRedirect = null;
                m_sURL = sReturn;
            }

            Log.d("CloudSync", "login() failed, " + jo.toString());

            if (iResultCode > 0 && sMessage.length() > 0) {
                sResultMessage = sMessage;
                sResultUrl = sUrl2;
                return iResultCode;
            } else if (iResultCode == 3) {
                return iResultCode;
            } else if (iResultCode == 4) {
                return iResultCode;
            } else {
                return 1;
            }
        }

        return 9001;
    }//login()

    private int logout() {
        String sUrl = m_sURL + "logout.php";
        JSONObject joRequest = new JSONObject();
        int     iReturn = -1;

		try {
			joRequest.put("Session", m_sSession);

            JSONObject jo = getInetJson(sUrl, joRequest);
            iReturn = jo.getInt("Result");
		} catch (JSONException e) {
            Log.e("CloudSync", "logout() exception, " + e);
		}

        Log.d("CloudSync", "logout() result = " + iReturn);

        return 0;
    }//logout()

    // Result Codes:
    // 0    Success
    // 1    Failed
    // 9000 Cancelled or push sync not enabled
    // 9001 Login Failed
    // 9999 Local exception
    public int sync() {
        int iReturn = 9000;

        try {
            updateDisplay(0, 0, 0);

            Log.d("CloudSync", "SYNC START (" + new Date(System.currentTimeMillis()).toString() + ")");
            Log.logToFile("log_syncs.txt", "CloudSync.sync() START");

            initialize();
            loadSettings();

            if (CloudSyncService.m_syncStart == 'P' && !App.isCloudPushSync(getContext()))
                return iReturn; // Cloud not set to push sync

            m_lSyncStart = System.currentTimeMillis();

            iReturn = login();

            if (iReturn == 0) {
                syncFromAndroidDb();

                int iResult = processChangesFromCloud();

                if (iResult == 0) {
                    processChangesFromHH();
                } else {
                    Log.d("CloudSync", "Skipping changes on HH, last result was unsuccessful");
                }

                iReturn = logout();

                if (iReturn == 0 && !m_bCancel) {
                    for (int i = 0; i < m_iSync.length; i++) {
                        if (m_iSync[i] != 0)
                            m_lastSyncTime[i] = m_lSyncStart;
                        else
                            m_lastSyncTime[i] = 0;
                    }

                    m_bLastSyncSucceeded = true;
                    Log.d("CloudSync", "Sync successful, saving last modified times");
                } else {
                    m_bLastSyncSucceeded = false;
                }
            }
        } catch (Exception e) {
            Log.e("CloudSync", "sync()", e);

            iReturn = 9999;
        }

        updateChangedLinkedContactIds();

        if (m_bCancel)
            iReturn = 9000;

        Log.d("CloudSync", "SYNC END (" + new Date(System.currentTimeMillis()).toString() + ")");

        if (iReturn == 0) {
            if (m_bRereadPC || m_bRereadHH) {
                Log.d("CloudSync", "Rebuilding internal events due to reread");
                App.DB.rebuildInternalEvents(getContext(), false);
            }

            m_bRereadHH = false;
            m_bRereadPC = false;
        }

        saveSettings();

        if (!m_bCancel && (m_bDeviceChanged || m_bCloudChanged)) {
            // If we imported anything, set to sync with Android
            if (m_bSyncToAndroidContact)
                AndroidSyncService.setFlagContactsToAndroid(true);

            if (m_bSyncToAndroidCalendar)
                AndroidSyncService.setFlagCalendarToAndroid(true);

            DejaLink.scheduleNextAndroidAutoSync(m_cContext, 30 * 1000L, "CloudSync.sync() end of sync");
        }

        if (App.DB != null)
            App.DB.clearContactNextAction();

        onComplete();

        Log.d("CloudSync", "sync() returning " + iReturn);
        Log.logToFile("log_syncs.txt", "CloudSync.sync() END");

        return iReturn;
    }//sync()

    private void loadSettings() {
        if (App.DB != null) {
            String sUrl = App.DB.getPrefStr("cloudSyncUrl", "");
            String sUsername = App.DB.getPrefStr("cloudUsername", "");
            String sPassword = App.DB.getPrefStr("cloudPassword", "");

            m_sURL = sUrl + "/v1/";
            m_sUsername = Encrypt.decrypt(sUsername).trim();
            m_sPassword = Encrypt.decrypt(sPassword).trim();

            m_sDeviceId = App.DB.getPrefStr("uniqueDeviceID", "1234567890");

            m_lastSyncTime[0] = App.DB.getPrefLong("cloudLastSyncA", 0);
            m_lastSyncTime[1] = App.DB.getPrefLong("cloudLastSyncD", 0);
            m_lastSyncTime[2] = App.DB.getPrefLong("cloudLastSyncT", 0);
            m_lastSyncTime[3] = App.DB.getPrefLong("cloudLastSyncM", 0);
            m_lastSyncTime[4] = App.DB.getPrefLong("cloudLastSyncH", 0);
            m_lastSyncTime[5] = App.DB.getPrefLong("cloudLastSyncY", 0);
            m_bRereadHH = (App.DB.getPrefLong("cloudRereadHH", 0) == 1);
            m_bRereadPC = (App.DB.getPrefLong("cloudRereadCloud", 0) == 1);
            m_bSyncAttachmentsCloud = (App.DB.getPrefLong("syncAttachmentsCloud") == 1);
            m_bLastSyncSucceeded = (App.DB.getPrefLong("wirelessLastSyncSucceeded", 0) == 1);
            m_bSyncToAndroidContact = (App.DB.getPrefLong("syncAndroidContactsToPC", 1) == 1);
            m_bSyncToAndroidCalendar = (App.DB.getPrefLong("syncAndroidCalendarToPC", 0) == 1);

            m_iStageMode = 0;
            if (!m_bSyncToAndroidContact && !m_bSyncToAndroidCalendar)
                m_iStageMode = 1;
        }

        Log.d("CloudSync", "[Settings] LastSync A: " + (m_lastSyncTime[0] == 0 ? "Never" : DateToString(m_lastSyncTime[0], true)));
        Log.d("CloudSync", "[Settings] LastSync D: " + (m_lastSyncTime[1] == 0 ? "Never" : DateToString(m_lastSyncTime[1], true)));
        Log.d("CloudSync", "[Settings] LastSync T: " + (m_lastSyncTime[2] == 0 ? "Never" : DateToString(m_lastSyncTime[2], true)));
        Log.d("CloudSync", "[Settings] LastSync M: " + (m_lastSyncTime[3] == 0 ? "Never" : DateToString(m_lastSyncTime[3], true)));
        Log.d("CloudSync", "[Settings] LastSync H: " + (m_lastSyncTime[4] == 0 ? "Never" : DateToString(m_lastSyncTime[4], true)));
        Log.d("CloudSync", "[Settings] LastSync Y: " + (m_lastSyncTime[5] == 0 ? "Never" : DateToString(m_lastSyncTime[5], true)));
        Log.d("CloudSync", "[Settings] Reread HH: " + String.valueOf(m_bRereadHH));
        Log.d("CloudSync", "[Settings] Reread PC: " + String.valueOf(m_bRereadPC));
        Log.d("CloudSync", "[Settings] Login Name: " + m_sUsername);
        Log.d("CloudSync", "[Settings] Sync Android Contacts: " + m_bSyncToAndroidContact);
        Log.d("CloudSync", "[Settings] Sync Android Calendar: " + m_bSyncToAndroidCalendar);
    }//loadSettings()

    private void saveSettings() {
        if (App.DB != null) {
            App.DB.beginTransaction();

            App.DB.setPrefLong("cloudLastSyncA", m_lastSyncTime[0]);
            App.DB.setPrefLong("cloudLastSyncD", m_lastSyncTime[1]);
            App.DB.setPrefLong("cloudLastSyncT", m_lastSyncTime[2]);
            App.DB.setPrefLong("cloudLastSyncM", m_lastSyncTime[3]);
            App.DB.setPrefLong("cloudLastSyncH", m_lastSyncTime[4]);
            App.DB.setPrefLong("cloudLastSyncY", m_lastSyncTime[5]);
            App.DB.setPrefLong("cloudRereadHH", (m_bRereadHH ? 1 : 0));
            App.DB.setPrefLong("cloudRereadCloud", (m_bRereadPC ? 1 : 0));

            if (m_sRedirect != null)
                App.DB.setPrefStr("cloudSyncUrl", m_sRedirect);

            App.DB.setPrefLong("wirelessLastSyncSucceeded", (m_bLastSyncSucceeded ? 1 : 0));

            App.DB.endTransaction();
        }
    }//saveSettings()

    public void cancel() {
        try {
            Log.d("CloudSync", "cancel()");
            m_bCancel = true;

            if (m_cContactsSync != null)
                m_cContactsSync.cancel();

            if (m_cCalendarSync != null)
                m_cCalendarSync.cancel();
        } catch (Exception e) {
            Log.e("CloudSync", "cancel()", e);
        }
    }//cancel()

    private void updateDisplay(int iStage, int iPercent) {
        if (m_cSyncCallback != null) {
            m_cSyncCallback.onStage(iStage, iPercent);
        }
    }//updateDisplay()

    private void updateDisplay(int iStage, int iCurrent, int iCount) {
        int iPercent = calculatePercent(iStage, iCurrent, iCount);
        updateDisplay(iStage, iPercent);
    }// updateDisplay()

    private int calculatePercent(int iStage, int iCurrent, int iCount) {
        int iPercent = 0;

        try {
            int iMain = (iCount > 0 ? iCurrent * 100 / iCount : 0);
            int iStart = m_Stages[iStage];
            if (m_iStageMode == 1)
                iStart = m_StagesNoAndroid[iStage];

            int iStageNext = iStage + 1;
            int iEnd = 100;

            if (iStageNext < m_Stages.length) {
                if (m_iStageMode == 1)
                    iEnd = m_StagesNoAndroid[iStageNext];
                else
                    iEnd = m_Stages[iStageNext];
            }

            if (iMain > 0)
                iPercent = iStart + ((iEnd - iStart) * iMain / 100);
            else
                iPercent = iStart;
        } catch (Exception e) {
            Log.e("CloudSync", "calculatePercent()", e);
        }

        return iPercent;
    }//calculatePercent()

    private int processChangesFromCloud() {
        Log.d("CloudSync", "processChangesFromCloud() START");

        try {
            long lTimeNow = System.currentTimeMillis();
            App.DB.setPrefLong("lastSync_PcTime", lTimeNow);
            Log.d("CloudSync", "Setting Last PC Sync time: " + lTimeNow);

            int iStage = 0;

            for (int i = 0; i < m_iTypes.length; i++) {
                if (m_iSync[i] == 1 || m_iSync[i] == 2) {
                    // Figure out what "Stage" we're in so that we can update the display with a progress
                    m_iCurrentType = m_iTypes[i];
                    switch (m_iTypes[i]) {
                        case 65: //'A':
                            iStage = 1;
                            break;

                        case 68: //'D':
                            iStage = 2;
                            break;

                        case 84: //'T':
                            iStage = 3;
                            break;

                        case 77: //'M':
                            iStage = 4;
                            break;

                        case 72: //'H':
                            iStage = 5;
                            break;

                        case 89: //'Y':
                            iStage = 6;
                            break;
                    }

                    updateDisplay(iStage, 0, 0);

                    if (m_bCancel) {
                        Log.d("CloudSync", "ProcessChangesFromCloud() returning early - m_bCancel = true");
                        return 9000;
                    }

                    JSONArray joData = getData(i, m_lastSyncTime[i], 0);

                    int iCount = 0;
                    while (joData != null && joData.length() > 0) {
                        m_bCloudChanged = true;

                        if (m_bCancel) {
                            Log.d("CloudSync", "ProcessChangesFromCloud() returning early - m_bCancel = true");
                            break;
                        }

                        processUpdateBatch(joData, iStage, iCount);

                        if (joData.length() < 100)
                            break;

                        joData = getData(i, m_lastSyncTime[i], 100 * (++iCount));
                    }
                } else {
                    Log.d("CloudSync", "Skipping conduit " + String.valueOf((char) m_iTypes[i]) + ", not enabled for sync");
                }
            }

            updateUserLabels();

            PPPSync.updateContactLinks(m_listLinkInfo);

            Log.d("CloudSync", "processChangesFromCloud() END");
        } catch (Exception e) {
            Log.e("CloudSync", "processChangesFromCloud", e);
        }

        Log.d("CloudSync", "processChangesFromCloud() Success");

        return 0;
    }//processChangesFromCloud()
}//class
