package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import com.zaldanix.clusbsync.CL_Tables.Attachment.AttachmentInfo;
import com.zaldanix.clusbsync.ClSqlDatabase.CategoryInfo;
import com.zaldanix.clusbsync.ContactsSync.ClxAccount;

public class CloudSync 
{
	final private static int m_iTypes[];
	final private static String m_sTables[];
	
	private String  m_sURL          = null;
	private String  m_sSession      = null;
	private Context m_cContext      = null;
	private boolean m_bCancel       = false;
	private boolean m_bSyncAttachments = false;
	private ArrayList<CloudAttachmentData> m_arrayAttachments = null;

	public interface Callback
	{
		public void onStage(int iStage, int iTotalStages);
		public void onComplete();
	}
	
	/**
	 * Downloads one attachment by cloud FileId and writes it to strFilename. Returns true only
	 * when the received byte count equals lSize.
	 */
	private boolean getAttachment(String strID, String strFilename, long lSize)
	{
		boolean bRetVal = false;
		byte[] abyData  = null;
		
		try
		{
			//Send the post request asking for the attachment
			String   strURL  = m_sURL + "get_attachment.php";
			JSONObject joPost = new JSONObject();
			
			joPost.put("Session", m_sSession);
			joPost.put("FileId", strID);
			
			abyData = getInetData(strURL, joPost.toString().getBytes());
			if (abyData != null)
			{	
				// A length mismatch usually means the server sent error text instead of file data.
				// Nothing is written to disk and the body is logged as text.
				if (lSize == abyData.length)
				{
					Utility.binaryToFile(strFilename, abyData);					
					bRetVal = true;
				}
				else
				{
					Log.d("CloudSync", "getAttachment() WARNING!! Size does not match");
					Log.d("CloudSync", new String(abyData, "UTF8"));
				}
			}
		}
		catch(Exception e)
		{
			Log.e("CloudSync", "getAttachment()", e);
		}
		
		return bRetVal;
	}

	/**
	 * Returns null when the cache is empty or not loaded, or when the type or ID is invalid.
	 * Returns an empty list when nothing matches. Callers treat null as empty.
	 */
	private ArrayList<CloudAttachmentData> getAttachments(int iRecordType, String strRecordID)
	{
		ArrayList<CloudAttachmentData>arrayInfo = new ArrayList<CloudAttachmentData>();
		
		if (m_arrayAttachments != null && m_arrayAttachments.size() != 0)
		{
			if (iRecordType != 0)
			{
				if (strRecordID != null && strRecordID.length() != 0)
				{
					for (CloudAttachmentData info: m_arrayAttachments)
					{
						if (info.RecordType == iRecordType)
						{
							if (info.RecordID != null && info.RecordID.equalsIgnoreCase(strRecordID))							
								arrayInfo.add(info);
						}
					}
				}
				else
				{
					Log.d("CloudSync", "getAttachments() failed, invalid cloudid");
					arrayInfo = null;
				}
			}
			else
			{
				Log.d("CloudSync", "getAttachments() failed, invalid recordtype");
				arrayInfo = null;
			}
		}
		else
		{
			Log.d("CloudSync", "getAttachments() failed, attachments not yet retrieved");
			arrayInfo = null;
		}
		
		return arrayInfo;
	}
	
	/**
	 * Maps a one-letter cloud type to the small numeric record types. Unknown or null input gives
	 * 0, which the attachment methods reject as an invalid type.
	 */
	private int stringToRecordType(String strType)
	{
		int iResult = 0;
		
		if (strType != null)
		{
			if (strType.equalsIgnoreCase("A"))
				iResult = 1;
			else if (strType.equalsIgnoreCase("D"))
				iResult = 2;
			else if (strType.equalsIgnoreCase("T"))
				iResult = 3;
			else if (strType.equalsIgnoreCase("M"))
				iResult = 4;
			else if (strType.equalsIgnoreCase("H"))
				iResult = 7;
			else if (strType.equalsIgnoreCase("Y"))
				iResult = 8;
		}
		
		return iResult;
	}
	
	
	/**
	 * Makes the local attachments of one record match the cloud list. Changed ones are
	 * re-downloaded, missing ones are added, and synced local ones absent from the cloud are
	 * deleted.
	 */
	private boolean updateDJOAttachments(long lRecordID, String strCloudID, int iRecordType)
	{
		boolean bRetVal = false;
		
		if (lRecordID != 0)
		{
			if (strCloudID != null && strCloudID.length() != 0)
			{
				if (iRecordType != 0)
				{
					//Populate the global cloud attachment array
					getCloudAttachmentsIfNeeded();
				
					//Get all cloud attachments for this record
					ArrayList<CloudAttachmentData> arrayCloudAttachments = getAttachments(iRecordType, strCloudID);
					if (arrayCloudAttachments == null)
						arrayCloudAttachments = new ArrayList<CloudAttachmentData>();
					
					ArrayList<AttachmentInfo> arrayAttachments = App.DB.getAttachmentInfos(iRecordType, lRecordID);
					if (arrayAttachments == null)
						arrayAttachments = new ArrayList<AttachmentInfo>();

					//Create a hashmap for the DJO attachments
					HashMap<String, AttachmentInfo> map = new HashMap<String, AttachmentInfo>();
					for(AttachmentInfo info : arrayAttachments) map.put(info.WirelessID, info);

					boolean bHasAttachments = false;
					AttachmentInfo infoDJO = null;
					
					//Update changed attachments and add any that are not in DJO
					for (CloudAttachmentData infoCloud: arrayCloudAttachments)
					{
						if (map.containsKey(infoCloud.AttachmentID))
						{
							infoDJO = map.get(infoCloud.AttachmentID); 
							
							// Any difference in size, CRC or modified time triggers a full
							// re-download. The cloud ModifiedTime is compared directly with the
							// local ModifiedHH.
							if (infoCloud.Size != infoDJO.Size || infoCloud.CRC != infoDJO.CRC || 
								infoCloud.ModifiedTime != infoDJO.ModifiedHH)
							{
								updateDJOAttachment(infoDJO.ID, infoCloud);
							}
							// Matched entries are removed, so whatever is left in the map after
							// the loop exists only locally.
							map.remove(infoCloud.AttachmentID);
						}
						else
							updateDJOAttachment(0, infoCloud);
						// This is set for every cloud attachment, even if its download failed, so
						// the record's has-attachment flag follows the cloud list.
						bHasAttachments = true;
					}
					
					//Anything left in DJO we will delete
					AttachmentInfo info;
					for (Map.Entry<String,AttachmentInfo> entry : map.entrySet()) 
					{
					    info = entry.getValue();
					    
						//NOTE: Only delete attachments that have already been synced
					    if (info.WirelessID != null && info.WirelessID.length() > 0)
					    	deleteDJOAttachment(info.ID);
					}
					
					App.DB.updateHasAttachment(iRecordType, lRecordID, bHasAttachments);
					App.DB.updateAttachmentsMasterID();
					bRetVal = true;
				}
				else
				{
					Log.d("CloudSync", "updateDJOAttachments() failed, invalid recordtype");
					bRetVal = false;					
				}
			}
			else
			{
				Log.d("CloudSync", "updateDJOAttachments() failed, invalid cloudid");
				bRetVal = false;
			}
		}
		else
		{
			Log.d("CloudSync", "updateDJOAttachments() failed, invalid autoid");
			bRetVal = false;
		}
		
		return bRetVal;
	}

	protected void deleteDJOAttachments(int iRecordType, long lRecordID)
	{
		App.DB.deleteAttachments(iRecordType, lRecordID);
	}
	
	private boolean updateDJOAttachment(long lAttachmentID, CloudAttachmentData info)
	{
		boolean bRetVal = false;
				
		if (info != null)
		{
			Log.d("CloudSync", "updateDJOAttachment(" + 
				info.AttachmentID + ", " + 
				info.AttachmentName + ")");

			if (App.DB != null)
			{
				ContentValues values = new ContentValues();
				String strFilename = null;
				int iCLRecordType = 0;
				long lRecordID = 0;
				long lAttachmentMasterID = 0;
				
				iCLRecordType = CL_Tables.djoTypeToCLType(info.RecordType);
				lRecordID = getAutoIdFromPPPId(iCLRecordType, info.RecordID);
				lAttachmentMasterID = App.DB.getAttachmentIDByWirelessID(info.AttachmentID);
				if (lRecordID > 0)
				{
					String strFolder = App.getStorageLocationAttachments(m_cContext);
					strFilename = ClSqlDatabase.getUniqueAttachmentFileName(strFolder + info.AttachmentName);
					// Both paths are made canonical first, so an attachment name from the server
					// that holds ".." segments is rejected if it resolves outside the attachments
					// folder.
					if (!isInsideFolder(strFolder, strFilename))
					{
						Log.d("CloudSync", "updateDJOAttachment() failed, attachment name is outside the attachments folder");
						bRetVal = false;
					}
					else if (getAttachment(info.AttachmentID, strFilename, info.Size))
					{
						values.put("wirelessID", info.AttachmentID);
						values.put("name", info.AttachmentName);
						values.put("crc", info.CRC);
						values.put("size", info.Size);
						File	f = new File(strFilename);
						values.put("modifiedHH", f.lastModified());
						values.put("recordType", info.RecordType);
						values.put("recordID", lRecordID);
						values.put("masterID", lAttachmentMasterID);
						values.put("file", CL_Tables.Attachment.getRelativePathFromFile(strFilename));
		
						if (lAttachmentID == 0)
							App.DB.insertAttachment(values);
						else
							App.DB.updateAttachment(lAttachmentID, values);

						bRetVal = true;
					}
					else
					{
						Log.d("CloudSync", "updateDJOAttachment() failed, getAttachment() failed to download attachment");
						bRetVal = false;
					}
				}
				else
				{
					Log.d("CloudSync", "updateDJOAttachment() Unable to find record id, ignoring attachment");
					bRetVal = false;
				}
			}
			else
			{
				Log.d("CloudSync", "updateDJOAttachment() failed, no DB access");
				bRetVal = false;
			}
		}
		else
		{
			Log.d("CloudSync", "updateDJOAttachment() failed, invalid attachment info");
			bRetVal = false;
		}
		
		return bRetVal;
	}
	
	private static boolean isInsideFolder(String strFolder, String strFile)
	{
		try
		{
			String strBase = new File(strFolder == null ? "" : strFolder).getCanonicalPath();
			String strPath = new File(strFile).getCanonicalPath();
			// A separator is appended before the prefix test so a sibling folder is not accepted.
			// For example, base "/x/att" must not match "/x/attic/f".
			return strPath.startsWith(strBase.endsWith(File.separator) ? strBase : strBase + File.separator);
		}
		catch (IOException e)
		{
			Log.e("CloudSync", "isInsideFolder()", e);
			return false;
		}
	}
	
	private void deleteDJOAttachment(long lAttachmentID)
	{
		Log.d("CloudSync", "deleteDJOAttachment(" + lAttachmentID + ")");

		if (App.DB != null)
		{
			App.DB.deleteAttachmentByMasterID(lAttachmentID);
		}
	}
	
	
	private boolean updateCloudAttachments(String strCloudTableName, JSONArray jsonArrayRecords)
	{
		boolean bSuccess = false;
		boolean bFailure = false;
		
		if (jsonArrayRecords != null)
		{
			String strID = null;
			long lAutoID = 0;
			int iJSONArrayLen = 0;
			int iRecordType = getTableType(strCloudTableName);
			// Records are looked up by the table's type, but attachments are stored and matched
			// under the converted type.
			int iCloudType = CL_Tables.clTypeToDJOType(iRecordType);
			
			
			try
			{
				iJSONArrayLen = jsonArrayRecords.length();
				for (int i = 0; i < iJSONArrayLen; i++)
				{
					JSONObject jsonRecord = jsonArrayRecords.getJSONObject(i);
					
					strID = jsonGetString(jsonRecord, "Id");	
					lAutoID = getAutoIdFromPPPId(iRecordType, strID);
					// A failure on one record is recorded but does not stop the remaining records
					// from being processed.
					if (updateCloudAttachments(iCloudType, lAutoID, strID) == false)
						bFailure = true;
					
				}
				
				if (bFailure != true)
					bSuccess = true;
			}
			catch (Exception e)
			{ Log.e("CloudSync", "updateCloudAttachments()", e); }
		}
		else
		{
			Log.d("CloudSync", "updateCloudAttachments() failed, invalid json record array");
		}
		
		return bSuccess;
	}
	
	/**
	 * Makes the cloud match the local attachments of one record. Changed or new ones are uploaded
	 * and cloud-only ones are deleted. Returns true only if every call succeeded.
	 */
	private boolean updateCloudAttachments(int iRecordType, long lRecordID, String strCloudID)
	{
		boolean bSuccess = false;
		boolean bFailure = false;
		
		if (App.DB != null)
		{
			if (iRecordType != 0)
			{
				if (lRecordID != 0)
				{
					if (strCloudID != null && strCloudID.length() != 0)
					{
						getCloudAttachmentsIfNeeded();
						ArrayList<CloudAttachmentData> arrayCloudAttachments = getAttachments(iRecordType, strCloudID);
						if (arrayCloudAttachments == null)
							arrayCloudAttachments = new ArrayList<CloudAttachmentData>();
	
						ArrayList<AttachmentInfo> arrayAttachments = App.DB.getAttachmentInfos(iRecordType, lRecordID);
						if (arrayAttachments == null)
							arrayAttachments = new ArrayList<AttachmentInfo>();
	
	
						//Create a hashmap for the cloud attachments
						HashMap<String, CloudAttachmentData> map = new HashMap<String, CloudAttachmentData>();
						for(CloudAttachmentData info : arrayCloudAttachments) 
						{
							map.put(info.AttachmentID, info);
						}
							
						
						CloudAttachmentData infoCloud = null;
						
						//Push changed attachments and add any that are not in the cloud
						for (AttachmentInfo info: arrayAttachments)
						{
							if (info.WirelessID != null && map.containsKey(info.WirelessID))
							{
								//If the size or crc does not match then push the attachment data, lastmodified is not checked
								infoCloud = map.get(info.WirelessID);
								
								// Only size and CRC decide whether to re-upload. A change in
								// modified time alone is not pushed.
								if (info.Size != infoCloud.Size || info.CRC != infoCloud.CRC)
								{
									if (updateCloudAttachment(info) == false)
										bFailure = true;
								}
								
								// Matched entries are removed, so whatever is left in the map
								// exists only in the cloud and gets deleted below.
								map.remove(info.WirelessID);
							}
							else
							{
								if (updateCloudAttachment(info) == false)
									bFailure = true;
							}
						}
						
						//Anything left in the cloud we will delete
						CloudAttachmentData info;
						for (Map.Entry<String,CloudAttachmentData> entry : map.entrySet()) 
						{
						    info = entry.getValue();
						    if (info.AttachmentID != null && info.AttachmentID.length() > 0) 
						    {
						    	if (deleteCloudAttachment(info) == false)
									bFailure = true;
						    }
						}
						
						if (bFailure == false)
							bSuccess = true;
					}
					else
					{
						Log.d("CloudSync", "updateCloudAttachments() failed, invalid Cloud ID");
					}
				}
				else
				{
					Log.d("CloudSync", "updateCloudAttachments() failed, invalid DJO ID");
				}
			}
			else
			{
				Log.d("CloudSync", "updateCloudAttachments() failed, invalid record type");
			}
		}
		else
		{
			Log.d("CloudSync", "updateCloudAttachments() failed, no DB access");
		}
		
		return bSuccess;
	}
	
	private boolean updateCloudAttachment(AttachmentInfo info)
	{
		boolean bRetVal = false;
		
		if (info != null)
		{
			String strURL = m_sURL + "update_attachment.php";			
			int iRecordType = CL_Tables.djoTypeToCLType(info.RecordType);
			JSONObject joPost = new JSONObject();

			try
			{		
				Log.d("CloudSync", "updateCloudAttachment(" + info.ID + ", " + info.Name + ")");
				
				//Build the send data
				int iNewCloudAttachment = 0;
				//Assign a client generated guid if the attachment has no cloud id yet
				if (info.WirelessID == null || info.WirelessID.length() == 0)
				{
					// The new GUID is set only on the in-memory info. It is stored in the DB only
					// after the server returns Result 0, so a failed upload gets a fresh GUID on
					// the next attempt.
					info.WirelessID = UUID.randomUUID().toString();
					iNewCloudAttachment = 1;
				}
				// info.File holds a path relative to the attachments storage folder.
				byte[] abyAttachmentData = Utility.getFileAsBytes(App.getStorageLocationAttachments(m_cContext) + info.File);
				if (abyAttachmentData != null)
				{
					String strBoundary = "---------------------------7d81b516112482";
						
					joPost.put("Session", m_sSession);
					joPost.put("FileId", info.WirelessID);
					joPost.put("Filename", info.Name);
					joPost.put("RecordId", getPPPIdFromAutoId(iRecordType, info.RecordID));
					joPost.put("Table", getTableName(iRecordType));
					joPost.put("CRC", info.CRC);
					joPost.put("Deleted", 0);
					
					String strBodyText =   "--" + strBoundary +
				  "\r\nContent-Disposition: form-data; name=\"json\"" + 
				  "\r\n\r\n" + joPost.toString() + "\r\n";
				   
					
					strBodyText += "--" + strBoundary + 
						"\r\nContent-Disposition: form-data; name=\"attachment\"; filename=\"file\"" + 
						"\r\nContent-Type: application/octet-stream\r\n\r\n";
					
					byte[] abyBodyText = strBodyText.getBytes();
					// The trailer written below is "\r\n--" (4 bytes), the boundary, then "--" (2
					// bytes), so 6 plus the boundary length sizes the buffer exactly. Any change
					// to the trailer text must change this sum.
					byte[] abyFinalBuffer = new byte[abyBodyText.length + abyAttachmentData.length + strBoundary.length() + 6];
					int iBufferOffset = 0;
					
					//Copy body holding boundaries and header
					System.arraycopy(abyBodyText, 0, abyFinalBuffer, iBufferOffset, abyBodyText.length);
					iBufferOffset += abyBodyText.length;

					//Copy attachment data
					System.arraycopy(abyAttachmentData, 0, abyFinalBuffer, iBufferOffset, abyAttachmentData.length);
					iBufferOffset += abyAttachmentData.length;

					//Add end boundary
					strBodyText  = "\r\n--" + strBoundary + "--";
					// String length is used as a byte count here. That holds only because the
					// boundary and markers are plain ASCII, where each char is one byte.
					System.arraycopy(strBodyText.getBytes(), 0, abyFinalBuffer, iBufferOffset, strBodyText.length());
	
					String strContentType = "multipart/form-data; boundary=" + strBoundary;
					byte[] abyResultData = getInetData(strURL, abyFinalBuffer, strContentType);
					if (abyResultData != null)
					{
						JSONObject	jsonObj = new JSONObject(new String(abyResultData));
						// A missing Result defaults to -1, so only an explicit 0 counts as
						// success.
						if (jsonGetInt(jsonObj, "Result", -1) == 0)
						{
							//Only update the cloud id if it has changed
							if (iNewCloudAttachment == 1)
							{
								ContentValues values = new ContentValues();
								
								values.put("wirelessID", info.WirelessID);
								App.DB.updateAttachment(info.ID, values);
							}
								
							bRetVal = true;
						}
						else
						{
							Log.d("CloudSync", "updateCloudAttachment() failed, error response from server (" + jsonObj.toString() + ")");
						}
					}
					else
					{
						Log.d("CloudSync", "updateCloudAttachment() failed, no response from server");
					}
				}
				else
				{
					Log.d("CloudSync", "updateCloudAttachment() failed, unable to load attachment data");
				}
			}
			catch(Exception e)
			{
				Log.e("CloudSync", "updateCloudAttachment()", e);
			}
		}
		else
		{
			Log.d("CloudSync", "updateCloudAttachment() failed, invalid attachment");
		}
		
		return bRetVal;
	}
	
	private boolean deleteCloudAttachment(CloudAttachmentData info)
	{
		boolean bRetVal = false;
		String strURL = m_sURL + "update_attachment.php";
		int iRecordType = CL_Tables.djoTypeToCLType(info.RecordType);
		String strJson = null;
		
		try
		{	
			Log.d("CloudSync", "deleteCloudAttachment(" + getTableName(iRecordType) + ", " + info.AttachmentID + ")");
			
			JSONObject joPost = new JSONObject();
			joPost.put("Session", m_sSession);
			joPost.put("FileId", info.AttachmentID);
			joPost.put("Filename", info.AttachmentName);
			joPost.put("RecordId", info.RecordID);
			joPost.put("Table", getTableName(iRecordType));
			joPost.put("CRC", info.CRC);
			// Deletion goes through the same endpoint as upload, marked by Deleted=1 and carrying
			// no file body.
			joPost.put("Deleted", 1);
			
			String strData = "json=" + joPost.toString();
			
			//The post data holds the session, so only its length is logged
			Log.d("CloudSync", "Post data length: " + strData.length());
			
			byte[] abyResultData = getInetData(strURL, strData.getBytes(), "application/x-www-form-urlencoded");
			if (abyResultData != null)
			{
				strJson = new String(abyResultData, "UTF8");
				
				JSONObject	jsonObj = new JSONObject(strJson);
				if (jsonObj != null)
				{
					if (jsonGetInt(jsonObj, "Result", -1) == 0)
					{
						bRetVal = true;
					}
					else
					{
						Log.d("CloudSync", "deleteCloudAttachment() failed, error response from server (" + jsonObj.toString() + ")");
					}
				}
				else
				{
					Log.d("CloudSync", "deleteCloudAttachment() failed, no response from server");
				}
			}
			else
			{
				Log.d("CloudSync", "deleteCloudAttachment() failed, no response from server");
			}
		}
		catch(Exception e)
		{
			Log.e("CloudSync", "deleteCloudAttachment()", e);
			Log.d("CloudSync", "deleteCloudAttachment() response: " + strJson);
		}
			
		return bRetVal;
	}
	
	private String getTableName(int iType)
	{
		String strRetVal = null;

		// The two static arrays are parallel, so index i pairs a type with a table name. Returns
		// null when the type is not listed.
		if (m_iTypes != null && m_sTables != null && m_iTypes.length == m_sTables.length)
		{
			int iLen = m_iTypes.length;
			
			for (int i = 0; i < iLen; i++)
			{
				if (iType == m_iTypes[i])
				{
					strRetVal = m_sTables[i];
					break;
				}
			}
		}
		else
		{
			// Types are character codes, so the cast logs them as letters.
			Log.d("CloudSync", "getTableName(" + (char)iType + ") failed");
		}
		
		return strRetVal;
	}
	
	/**
	 * Reverse of getTableName, matching names without regard to case. Returns 0 when no table
	 * matches.
	 */
	private int getTableType(String strTable)
	{
		int iRetType = 0;
		
		if (m_iTypes != null && m_sTables != null && m_iTypes.length == m_sTables.length)
		{
			int iLen = m_iTypes.length;
			
			for (int i = 0; i < iLen; i++)
			{
				if (strTable.equalsIgnoreCase(m_sTables[i]) )
				{
					iRetType = m_iTypes[i];
					break;
				}
			}
		}
		else
		{
			Log.d("CloudSync", "getTableName(" + strTable + ") failed");
		}
		
		return iRetType;
	}

	/**
	 * The cloud list is fetched at most once per instance, and only when attachment sync is on. A
	 * null result is fetched again on the next call.
	 */
	private void getCloudAttachmentsIfNeeded()
	{
		if (m_bSyncAttachments && m_arrayAttachments == null)
			m_arrayAttachments = getAttachments();
	}
	
	private static class CloudAttachmentData
	{
		public String AttachmentID   = null;
		public String AttachmentName = null;
		public String RecordID       = null;
		public int	 RecordType		 = 0;
		public long  ModifiedTime    = 0;
		public long  Size            = 0;
		public long  CRC             = 0;
	}

	/**
	 * Prefers the first Gmail account, then the first account containing "@", then the device
	 * model. Matching ignores case, but the name is returned as stored.
	 */
	protected static String getFriendlyDeviceName(Context c)
	{
		ClxAccount account[] = ContactsSync.getAccounts(c);
		String strRetVal = null;
		String strFirstGMail = null;
		String strFirstAnyEMail = null;
		
		if (account != null)
		{
			for (ClxAccount acc: account)
			{
				if (acc.sAccountName != null)
				{
					if (acc.sAccountName.toLowerCase().indexOf("@gmail.com") >= 0)
					{
						if (strFirstGMail == null)
							strFirstGMail = acc.sAccountName;						
					}
					// A Gmail account also qualifies here, so strFirstAnyEMail can be the same
					// account.
					if (acc.sAccountName.toLowerCase().indexOf("@") >= 0)
					{
						if (strFirstAnyEMail == null)
							strFirstAnyEMail = acc.sAccountName;						
					}
				}
			}
		}
		
		
		if (strFirstGMail != null)
			strRetVal = strFirstGMail;
		if (strRetVal == null || strRetVal.length() <= 0)
			strRetVal = strFirstAnyEMail;
		if (strRetVal == null || strRetVal.length() <= 0)
			strRetVal = Build.MODEL;
		
		return strRetVal;
	}

	/** 
	 * Destructively wipe the android device of any DJO entries
	 * */
	protected void onDeviceWipe()
	{
		Log.d("CloudSync", "onDeviceWipe()");
		
		if (App.DB != null)
		{
			//Used to remove synced records from native contacts and calendar
			ContactsSyncInterface objContactsSync = ContactsSync.newInstance(getContext(), null);
			CalendarSync objCalendarSync = new CalendarSync(getContext(), null);

			try
			{
				//Remove from the native contacts and calendar
				String[] asColumns = null;
				String strWhere = null;
				String[] asArgs = null;
				Cursor cursor = null;
				int iRecords = 0;
				
				Log.d("CloudSync", "Removing contacts from native that are in sync with DJO");
				
				//Contacts
				asColumns = new String[]{"_id", "id", "androidAccountType"};
				// Contacts under the app's own account type are skipped here because the account
				// purge below removes them.
				strWhere = "length(id)>0 AND androidAccountType!=?";
				asArgs = new String[1];
				asArgs[0] = AccountHelper.getAccountType(getContext());
				cursor = App.DB.getContacts(asColumns, strWhere, asArgs);
				if (cursor != null)
				{
					iRecords = 0;
					if (cursor.moveToFirst())
					{
						do
						{
							// Column 1 is "id", the native record ID, not the local "_id".
							objContactsSync.deleteRecord(cursor.getLong(1));
							iRecords++;
						} 
						while (cursor.moveToNext());
					}
					cursor.close();
				}
				Log.d("CloudSync", "Deleted " + iRecords + " contacts");
				
				Log.d("CloudSync", "Removing events from native that are in sync with DJO");
				
				//Events
				asColumns = new String[]{"_id", "id"};
				strWhere = "length(id)>0";
				iRecords = 0;
				cursor = App.DB.getEvents(asColumns, strWhere, null, null);
				if (cursor != null)
				{
					if (cursor.moveToFirst())
					{
						do
						{
							objCalendarSync.deleteRecord(cursor.getLong(1));
							iRecords++;
						} 
						while (cursor.moveToNext());
					}
					cursor.close();
				}				
				Log.d("CloudSync", "Deleted " + iRecords + " events");

				
				Log.d("CloudSync", "Purging contacts from native that are in DJO account");
				// Catches native entries in the app's account that have no DJO link and so were
				// missed by the loops above.
				objContactsSync.purgeContactsByAccount(null, AccountHelper.getAccountType(getContext()), null);

				Log.d("CloudSync", "Purging calendar from native that are in DJO account");
				objCalendarSync.purgeEventsByAccount(null, AccountHelper.getAccountType(getContext()), null);

				
				Log.d("CloudSync", "Purging contacts/calendar/task/memo/history from DJO database");
				App.DB.purge("contacts", null);
				App.DB.purge("calendar", null);
				App.DB.purge("tasks", null);
				App.DB.purge("memos", null);
				App.DB.purge("history", null);
				
				//Remove all unused categories
				Log.d("CloudSync", "Purging unused categories");
				ArrayList<CategoryInfo>arrayCategories = App.DB.getUnusedCategories();
				if (arrayCategories != null)
				{
					for (CategoryInfo info: arrayCategories)
					{
						App.DB.deleteCategory(info.m_lID);
					}
				}
				
				// Run after the purges so internal events are rebuilt from the now empty tables.
				App.DB.rebuildInternalEvents(getContext());
				
				//Delete all backup files
				File[] abakFiles = ClSqlDatabase.getBackupList(getContext(), true, true);
				for(File file : abakFiles)
				{
					Log.d("CloudSync", "Deleting backup: " + file.getPath());
					file.delete();
				}
				
				//Reset all sync settings
				App.setPrefLong("pushSync", 0);
				App.setPrefLong("cloudAutoSyncTime", 0);
				
				//Log in again, flagging that the wipe is complete
				Bundle bundle = new Bundle();
				bundle.putBoolean("DeviceWipeComplete", true);
				// The login with DeviceWipeComplete comes last. An exception in any earlier step
				// skips it and every later step.
				login(bundle);

				Log.d("CloudSync", "onDeviceWipe() completed");				
			}
			catch(Exception e)
			{ Log.e("CloudSync", "onDeviceWipe() failed", e); }
		}
		else
			Log.d("CloudSync", "onDeviceWipe() failed, invalid DB");
	}
	
	
	/** 
	 * This will add all needed default prefs to the hashmap of name/value pairs expected when initializing the preference table
	 * */
	public static void addDefaultPrefs(HashMap<String, Object> m)
	{
		m.put("cloudLastSyncA", 0);
		m.put("cloudLastSyncD", 0);
		m.put("cloudLastSyncT", 0);
		m.put("cloudLastSyncM", 0);
		m.put("cloudLastSyncH", 0);
		m.put("cloudUsername",  "");
		m.put("cloudPassword",  "");
		m.put("cloudRereadHH",  0);
		m.put("cloudRereadCloud",  0);
		m.put("cloudAutoSyncTime",  0);
		m.put("cloudSyncUrl",  "");
	}
	
	//***********************Support methods**************************//
	private Context getContext()
	{
		return m_cContext;
	}
	
	/**
	 * Takes the character-code type, not the 1..8 values from stringToRecordType. 'Y' is not
	 * included.
	 */
	private boolean isAttachmentsSupportedByType(int iType)
	{
		//Supported types: 'A', 'D', 'T', 'M', 'H'
		if (iType == 65 ||
		    iType == 68 ||
    	    iType == 84 ||
    		iType == 77 ||
    		iType == 72)
		{
			return true;
		}

		return false;
	}
	
	public boolean isCanceling()
	{
		return m_bCancel;
	}
}
