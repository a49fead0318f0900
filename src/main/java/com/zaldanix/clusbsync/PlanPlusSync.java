package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zaldanix.ppp.Helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Sync with the PlanPlus web service. Its address is the planPlusURL setting; the settings screen
 * stores there the server that getServerURL found for the account.
 * <p>
 * Requests are JSON POSTs as in CloudSync: "server" (which server holds the account), "login"
 * (gives a Session) and "sync", once per table: the records changed here since the last sync go
 * up as "Updates" and the wireless IDs of deleted ones as "Deletes"; the server's changes since
 * "Since" come back the same way. Contacts, calendar, tasks and memos travel as the rows of the
 * PPP format (one JSON object per record, keyed by the PPP header names, read and written through
 * PPPSync); the planning tables as their columns, keyed by wirelessID.
 */
public class PlanPlusSync
{
	public static final String TAG = "PlanPlusSync";

	/**
	 * Where an account's server is asked for while the planPlusURL setting holds none: the
	 * stand-in on this machine (README).
	 */
	public static final String DEFAULT_URL = "http://localhost:8081";

	public static final int RESULT_SUCCESS = 0;
	public static final int RESULT_BADLOGIN = 1;
	public static final int RESULT_NOACCOUNT = 2;
	/**
	 * Auto sync is off, so an automatic sync had nothing to do.
	 */
	public static final int RESULT_NOSYNC = 5000;
	public static final int RESULT_CANCELED = 9000;
	public static final int RESULT_CONNECTIONERROR = 9001;

	public static int iContactChangesFromWeb = 0;
	public static int iCalendarChangesFromWeb = 0;
	public static int iTaskChangesFromWeb = 0;

	public interface PlanPlusSyncCallback
	{
		/**
		 * iStage 1 to 7 updates this device (contacts, calendar, tasks, memos, missions, values,
		 * other records), 8 to 14 reads it for the web, in the same order; iCount is the percent
		 * done of the stage.
		 */
		public void onStage(int iStage, int iCount);
		public void onComplete(int iResult);
	}

	/**
	 * Result is one of the RESULT codes, Session the login's session when it succeeded.
	 */
	public static class LoginResult
	{
		public int Result = RESULT_CONNECTIONERROR;
		public String Session = null;
		public String Message = null;
	}

	private static final String[] PPP_TABLES = { "addr", "cal", "todo", "memo" };
	private static final int[] PPP_CONDUITS = { 'A', 'D', 'T', 'M' };

	private Context m_cContext = null;
	private PlanPlusSyncCallback m_cSyncCallback = null;
	private PPPSync m_cPPPSync = null;
	private String m_sURL = null;
	private String m_sSession = null;
	private long m_lSince = 0;
	private boolean m_bCancel = false;

	public PlanPlusSync(Context context)
	{
		m_cContext = context;
	}

	public void setSyncCallback(PlanPlusSyncCallback cCallback)
	{
		m_cSyncCallback = cCallback;
	}

	public void cancel()
	{
		Log.d(TAG, "cancel()");
		m_bCancel = true;
		if (m_cPPPSync != null)
			m_cPPPSync.cancel();
	}

	/**
	 * The first line of a memo, its subject.
	 */
	public static String getMemoSubjectFromNote(String sNote)
	{
		if (sNote == null)
			return "";

		int iEnd = sNote.indexOf('\n');
		return (iEnd < 0) ? sNote : sNote.substring(0, iEnd);
	}

	//==========================================================================================
	// Sign-in
	//==========================================================================================

	/**
	 * Asks the server of the planPlusURL setting which server holds the account. Null when there
	 * is no such account, no setting or no answer.
	 */
	public static String getServerURL(Context context, String sAccount, String sUsername, String sPassword)
	{
		String sBase = App.getPrefStr(context, "planPlusURL", DEFAULT_URL);
		if (sBase == null || sBase.length() == 0)
		{
			Log.d(TAG, "getServerURL() no server set");
			return null;
		}

		JSONObject jsonReply = postJson(makeURL(sBase, "server"), newLoginRequest(context, sAccount, sUsername, sPassword));
		if (jsonReply == null || jsonReply.optInt("Result", RESULT_NOACCOUNT) != RESULT_SUCCESS)
			return null;

		String sURL = jsonReply.optString("Url", "");
		return sURL.length() > 0 ? sURL : null;
	}

	public static LoginResult login(Context context, String sServerURL, String sAccount, String sUsername, String sPassword)
	{
		LoginResult cResult = new LoginResult();
		JSONObject jsonReply = postJson(makeURL(sServerURL, "login"), newLoginRequest(context, sAccount, sUsername, sPassword));

		if (jsonReply != null)
		{
			cResult.Result = jsonReply.optInt("Result", RESULT_BADLOGIN);
			cResult.Session = jsonReply.optString("Session", "");
			cResult.Message = jsonReply.optString("Message", "");
			if (cResult.Result == RESULT_SUCCESS && cResult.Session.length() == 0)
				cResult.Result = RESULT_BADLOGIN;
		}

		Log.d(TAG, "login() " + cResult.Result);
		return cResult;
	}

	private static JSONObject newLoginRequest(Context context, String sAccount, String sUsername, String sPassword)
	{
		JSONObject jsonRequest = new JSONObject();
		try
		{
			jsonRequest.put("Account", sAccount);
			jsonRequest.put("Username", sUsername);
			jsonRequest.put("Password", Utility.md5(sPassword));
			jsonRequest.put("DeviceId", App.getPrefStr(context, "uniqueDeviceID", ""));
			jsonRequest.put("Build", Utility.getVersionCode(context));
		}
		catch (JSONException e)
		{
			Log.e(TAG, "newLoginRequest()", e);
		}
		return jsonRequest;
	}

	private static String makeURL(String sBase, String sRequest)
	{
		return sBase.endsWith("/") ? sBase + sRequest : sBase + "/" + sRequest;
	}

	/**
	 * POSTs the JSON and returns the JSON answer; null on a failed request or an answer that is
	 * not JSON.
	 */
	private static JSONObject postJson(String sURL, JSONObject jsonRequest)
	{
		HttpURLConnection connection = null;
		try
		{
			byte[] baSend = jsonRequest.toString().getBytes(StandardCharsets.UTF_8);

			connection = (HttpURLConnection)new URL(sURL).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-type", "application/json");
			connection.setUseCaches(false);
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);

			OutputStream output = connection.getOutputStream();
			output.write(baSend);
			output.flush();

			int iResponse = connection.getResponseCode();
			if (iResponse != HttpURLConnection.HTTP_OK)
			{
				Log.d(TAG, "postJson(" + sURL + ") error responseCode " + iResponse);
				return null;
			}

			InputStream input = connection.getInputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
			byte[] baBuffer = new byte[8192];
			for (int iData = input.read(baBuffer); iData >= 0; iData = input.read(baBuffer))
				baos.write(baBuffer, 0, iData);

			return new JSONObject(new String(baos.toByteArray(), StandardCharsets.UTF_8));
		}
		catch (Exception e)
		{
			Log.e(TAG, "postJson(" + sURL + ")", e);
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
		return null;
	}

	//==========================================================================================
	// The sync
	//==========================================================================================

	private void onStage(int iStage, int iCount)
	{
		if (m_cSyncCallback != null)
			m_cSyncCallback.onStage(iStage, iCount);
	}

	/**
	 * iSyncType is a PlanPlusSyncService SYNC_TYPE; an automatic one (1) does nothing while auto
	 * sync is off. Returns a RESULT code, and hands it to the callback's onComplete.
	 */
	public int sync(int iSyncType)
	{
		int iResult = RESULT_SUCCESS;

		iContactChangesFromWeb = 0;
		iCalendarChangesFromWeb = 0;
		iTaskChangesFromWeb = 0;

		try
		{
			if (iSyncType == PlanPlusSyncService.SYNC_TYPE_AUTO && App.getPrefBool("planPlusAutoSync") == false)
				iResult = RESULT_NOSYNC;
			else
				iResult = syncTables();
		}
		catch (Exception e)
		{
			Log.e(TAG, "sync()", e);
			iResult = RESULT_CONNECTIONERROR;
		}

		if (m_bCancel)
			iResult = RESULT_CANCELED;

		if (m_cPPPSync != null)
		{
			m_cPPPSync.updateChangedLinkedContactIds();
			m_cPPPSync.onComplete();
		}

		Log.d(TAG, "sync() returning " + iResult);
		if (m_cSyncCallback != null)
			m_cSyncCallback.onComplete(iResult);
		return iResult;
	}

	private int syncTables() throws JSONException
	{
		m_sURL = App.getPrefStr("planPlusURL", "");
		String sAccount = Encrypt.decrypt(App.getPrefStr("planPlusAccount", ""));
		String sUsername = Encrypt.decrypt(App.getPrefStr("planPlusUsername", ""));
		String sPassword = Encrypt.decrypt(App.getPrefStr("planPlusPassword", ""));
		if (m_sURL.length() == 0 || sUsername.length() == 0 || sPassword.length() == 0)
		{
			Log.d(TAG, "sync() not set up");
			return RESULT_BADLOGIN;
		}

		LoginResult cLogin = login(m_cContext, m_sURL, sAccount, sUsername, sPassword);
		if (cLogin.Result != RESULT_SUCCESS)
			return cLogin.Result;
		m_sSession = cLogin.Session;

		long lLastSync = App.getPrefLong("planPlusLastSync", 0);
		m_lSince = (App.getPrefLong("planPlusRereadCloud", 0) == 1) ? 0 : lLastSync;

		m_cPPPSync = new PPPSync(m_cContext);
		m_cPPPSync.initialize();
		m_cPPPSync.m_lLastSyncTime = (App.getPrefLong("planPlusRereadHH", 0) == 1) ? 0 : lLastSync;
		m_cPPPSync.m_lSyncStart = System.currentTimeMillis();

		int iResult = RESULT_SUCCESS;
		for (int i = 0; i < PPP_CONDUITS.length && iResult == RESULT_SUCCESS && m_bCancel == false; i++)
			iResult = syncConduit(i);

		// Parents before their children, so that a child finds its parent's local id
		TableBase[] cTables = { Missions.Instance, Values.Instance, Roles.Instance, Goals.Instance, SubRoles.Instance, SubGoals.Instance };
		for (int i = 0; i < cTables.length && iResult == RESULT_SUCCESS && m_bCancel == false; i++)
			iResult = syncTable(cTables[i], Math.min(i, 2) + 5);

		if (iResult == RESULT_SUCCESS && m_bCancel == false)
		{
			App.setPrefLong("planPlusLastSync", m_cPPPSync.m_lSyncStart);
			App.setPrefLong("planPlusRereadHH", 0);
			App.setPrefLong("planPlusRereadCloud", 0);
		}
		return iResult;
	}

	/**
	 * Sends the table's changes and takes the server's; the answer, or null when the request
	 * failed.
	 */
	private JSONObject exchange(String sTable, JSONArray aUpdates, JSONArray aDeletes) throws JSONException
	{
		JSONObject jsonRequest = new JSONObject();
		jsonRequest.put("Session", m_sSession);
		jsonRequest.put("Table", sTable);
		jsonRequest.put("Since", m_lSince);
		jsonRequest.put("Updates", aUpdates);
		jsonRequest.put("Deletes", aDeletes);
		return postJson(makeURL(m_sURL, "sync"), jsonRequest);
	}

	private static int getResult(JSONObject jsonReply)
	{
		return (jsonReply == null) ? RESULT_CONNECTIONERROR : jsonReply.optInt("Result", RESULT_CONNECTIONERROR);
	}

	/**
	 * Contacts, calendar, tasks or memos (iIndex 0 to 3), through PPPSync.
	 */
	private int syncConduit(int iIndex) throws JSONException
	{
		int iConduit = PPP_CONDUITS[iIndex];
		String[] asHeader = m_cPPPSync.getHeaders(iConduit, false).split("\t");
		ArrayList<PPPSync.FieldInfo> listFields = new ArrayList<PPPSync.FieldInfo>();
		JSONArray aUpdates = new JSONArray();
		JSONArray aDeletes = new JSONArray();
		boolean bFound = true;

		onStage(iIndex + 8, 0);
		for (boolean bFirst = true; bFound && m_bCancel == false; bFirst = false)
		{
			m_cPPPSync.initializeFieldList(iConduit, listFields, false);
			switch (iConduit)
			{
				case 'A': bFound = m_cPPPSync.getNextContact(bFirst, listFields); break;
				case 'D': bFound = m_cPPPSync.getNextEvent(bFirst, listFields); break;
				case 'T': bFound = m_cPPPSync.getNextToDo(bFirst, listFields); break;
				default:  bFound = m_cPPPSync.getNextMemo(bFirst, listFields); break;
			}
			if (bFound)
			{
				JSONObject jsonRecord = new JSONObject();
				// A null field goes as an empty value, as the Wi-Fi and USB rows keep its column
				for (int i = 0; i < asHeader.length && i < listFields.size(); i++)
					jsonRecord.put(asHeader[i], listFields.get(i).m_sData != null ? listFields.get(i).m_sData : "");
				// PPPSync gives a contact the desktop's time (modifiedPC) as its LASTMODIFIED; the
				// record's own is modifiedHH, as the events, tasks and memos send it, read from the
				// row getNextContact gave
				if (iConduit == 'A')
				{
					Cursor cursor = m_cPPPSync.m_cursorRecordsA;
					jsonRecord.put("LASTMODIFIED", new ClxSimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(cursor.getLong(cursor.getColumnIndex("modifiedHH")))));
				}
				aUpdates.put(jsonRecord);
			}
		}
		m_cPPPSync.initializeFieldList(iConduit, listFields, false);
		while (m_bCancel == false && m_cPPPSync.getNextDelete(iConduit, listFields))
			aDeletes.put(listFields.get(1).m_sData);

		JSONObject jsonReply = exchange(PPP_TABLES[iIndex], aUpdates, aDeletes);
		if (getResult(jsonReply) != RESULT_SUCCESS)
			return getResult(jsonReply);

		JSONArray aWebUpdates = jsonReply.optJSONArray("Updates");
		JSONArray aWebDeletes = jsonReply.optJSONArray("Deletes");
		int iCount = (aWebUpdates != null ? aWebUpdates.length() : 0) + (aWebDeletes != null ? aWebDeletes.length() : 0);
		int iDone = 0;

		for (int i = 0; aWebUpdates != null && i < aWebUpdates.length() && m_bCancel == false; i++, iDone++)
		{
			onStage(iIndex + 1, iDone * 100 / iCount);
			updateRecord(iConduit, aWebUpdates.getJSONObject(i));
		}
		for (int i = 0; aWebDeletes != null && i < aWebDeletes.length() && m_bCancel == false; i++, iDone++)
		{
			onStage(iIndex + 1, iDone * 100 / iCount);
			deleteRecord(iConduit, aWebDeletes.getString(i));
		}
		return RESULT_SUCCESS;
	}

	private void countChange(int iConduit)
	{
		if (iConduit == 'A')
			iContactChangesFromWeb++;
		else if (iConduit == 'D')
			iCalendarChangesFromWeb++;
		else if (iConduit == 'T')
			iTaskChangesFromWeb++;
	}

	private void updateRecord(int iConduit, JSONObject jsonRecord)
	{
		ArrayList<PPPSync.FieldInfo> listFields = new ArrayList<PPPSync.FieldInfo>();
		String sPPPId = null;
		String sAction = "change";

		for (Iterator<String> keys = jsonRecord.keys(); keys.hasNext(); )
		{
			String sKey = keys.next();
			PPPSync.FieldInfo cHeaderField = m_cPPPSync.getHeaderMap(iConduit).get(sKey.toUpperCase());
			if (cHeaderField == null)
				continue;

			PPPSync.FieldInfo cField = m_cPPPSync.new FieldInfo(cHeaderField);
			cField.m_sData = jsonRecord.optString(sKey, "");
			listFields.add(cField);
			if (cField.m_iFieldType == PPPSync.FieldInfo.FIELDTYPE_ID)
				sPPPId = cField.m_sData;
			else if (cField.m_iFieldType == PPPSync.FieldInfo.FIELDTYPE_ACTION && cField.m_sData.length() > 0)
				sAction = cField.m_sData;
		}
		if (sPPPId == null || sPPPId.length() == 0)
			return;

		long lAutoId = m_cPPPSync.getAutoIdFromPPPId(iConduit, sPPPId);
		switch (iConduit)
		{
			case 'A': m_cPPPSync.updateContact(lAutoId, sPPPId, sAction, listFields); break;
			case 'D': m_cPPPSync.updateEvent(lAutoId, sPPPId, sAction, listFields); break;
			case 'T': m_cPPPSync.updateToDo(lAutoId, sPPPId, sAction, listFields); break;
			case 'M': m_cPPPSync.updateMemo(lAutoId, sPPPId, sAction, listFields); break;
		}
		countChange(iConduit);
	}

	private void deleteRecord(int iConduit, String sPPPId)
	{
		long lAutoId = m_cPPPSync.getAutoIdFromPPPId(iConduit, sPPPId);
		if (lAutoId == 0)
			return;

		switch (iConduit)
		{
			case 'A': m_cPPPSync.deleteContact(lAutoId, sPPPId); break;
			case 'D': m_cPPPSync.deleteEvent(lAutoId, sPPPId); break;
			case 'T': m_cPPPSync.deleteToDo(lAutoId, sPPPId); break;
			case 'M': m_cPPPSync.deleteMemo(lAutoId, sPPPId); break;
		}
		countChange(iConduit);
	}

	/**
	 * A planning table, by its columns. iStage: 5 missions, 6 values, 7 the others.
	 */
	private int syncTable(TableBase cTable, int iStage) throws JSONException
	{
		JSONArray aUpdates = new JSONArray();
		JSONArray aDeletes = new JSONArray();
		long lSince = m_cPPPSync.m_lLastSyncTime;

		onStage(iStage + 7, 0);
		Cursor cursor = (lSince > 0) ? cTable.getRecords(cTable.getFields(), "modifiedHH>?", new String[] { Long.toString(lSince) }, null)
									 : cTable.getRecords(cTable.getFields(), null, null, null);
		if (cursor != null)
		{
			for (boolean bMore = cursor.moveToFirst(); bMore; bMore = cursor.moveToNext())
			{
				JSONObject jsonRecord = new JSONObject();
				for (int i = 0; i < cursor.getColumnCount(); i++)
				{
					String sColumn = cursor.getColumnName(i);
					if (sColumn.equals("_id") == false && sColumn.equals("parentID") == false)
						jsonRecord.put(sColumn, cursor.getString(i));
				}
				// A record that never went out gets its wireless ID now
				if (jsonRecord.optString("wirelessID", "").length() == 0)
				{
					ContentValues values = new ContentValues();
					values.put("wirelessID", Helper.generatePPPID());
					cTable.updateRecord(cursor.getLong(cursor.getColumnIndex("_id")), values);
					jsonRecord.put("wirelessID", values.getAsString("wirelessID"));
				}
				aUpdates.put(jsonRecord);
			}
			cursor.close();
		}

		cursor = App.DB.getDeleted(cTable.getRecordType(), lSince, true);
		if (cursor != null)
		{
			for (boolean bMore = cursor.moveToFirst(); bMore; bMore = cursor.moveToNext())
				aDeletes.put(cursor.getString(6));
			cursor.close();
		}

		JSONObject jsonReply = exchange(cTable.getTableName(), aUpdates, aDeletes);
		if (getResult(jsonReply) != RESULT_SUCCESS)
			return getResult(jsonReply);
		App.DB.clearDeleted(cTable.getRecordType(), true);

		JSONArray aWebUpdates = jsonReply.optJSONArray("Updates");
		for (int i = 0; aWebUpdates != null && i < aWebUpdates.length() && m_bCancel == false; i++)
		{
			onStage(iStage, i * 100 / aWebUpdates.length());
			updateTableRecord(cTable, aWebUpdates.getJSONObject(i));
		}

		JSONArray aWebDeletes = jsonReply.optJSONArray("Deletes");
		for (int i = 0; aWebDeletes != null && i < aWebDeletes.length() && m_bCancel == false; i++)
			cTable.deleteRecords("wirelessID=?", new String[] { aWebDeletes.getString(i) });

		return RESULT_SUCCESS;
	}

	/**
	 * The local id of the record with this wireless ID, 0 if there is none.
	 */
	private static long getLocalId(TableBase cTable, String sWirelessID)
	{
		long lId = 0;
		Cursor cursor = cTable.getRecords(new String[] { "_id" }, "wirelessID=?", new String[] { sWirelessID }, null);
		if (cursor != null)
		{
			if (cursor.moveToFirst())
				lId = cursor.getLong(0);
			cursor.close();
		}
		return lId;
	}

	private void updateTableRecord(TableBase cTable, JSONObject jsonRecord)
	{
		String sWirelessID = jsonRecord.optString("wirelessID", "");
		if (sWirelessID.length() == 0)
			return;

		ContentValues values = new ContentValues();
		for (String sColumn : cTable.getFields())
		{
			if (sColumn.equals("_id") == false && jsonRecord.has(sColumn))
				values.put(sColumn, jsonRecord.optString(sColumn));
		}
		values.put("modifiedHH", m_cPPPSync.m_lSyncStart);

		// A step hangs under its goal or role by the parent's local id
		if (values.containsKey("wirelessParentID"))
		{
			TableBase cParent = (cTable == SubGoals.Instance) ? Goals.Instance : Roles.Instance;
			values.put("parentID", getLocalId(cParent, values.getAsString("wirelessParentID")));
		}

		long lId = getLocalId(cTable, sWirelessID);
		if (lId != 0)
			cTable.updateRecord(lId, values);
		else
			cTable.addRecord(values);
	}
}
