/*
 * Exchanges numbered, encrypted data packets between this side and one other side through a web
 * file server using HTTP POST. It also keeps one ID packet per side that describes it, and one
 * fixed-name flag packet that acts as a server-side lock. Every request is built by
 * CreateWebCommand and sent with a primary and an alternate base URL; a null response is treated
 * as a connection failure. BuildPacketList caches the server's file list in three name-sorted
 * lists that MakePacketName, GetPacket and the number searches all read. Callers set login and
 * packet info, then VerifyLogin and Lock, then read with ParsePacket/ParseRecord or write with
 * MakePacket/MakeRecord/MakePacketDone, then RemoveOldPackets and Unlock; a non-zero GetLastError
 * stops most steps.
 */
package com.zaldanix.ppp;

import blowfishj.BlowfishECB;

import com.zaldanix.clusbsync.AESEncrypt;
import com.zaldanix.clusbsync.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

/** This class implements the PPP (PacketPushProtocol) for web files. 
 */
public class ClxPPPHostService {
	public static final String TAG = "ClxPPPHostService";
	public static final String m_csURL = "http://sync.pppserver.example/v10/";
	/**
	 * CreateWebCommand puts the primary base URL into each request, and every fetch also passes
	 * the same request with this base swapped in as the second address.
	 */
	public static final String m_csURLAlternate = "http://203.0.113.71/v10/";
	/**
	 * GetPacketData compares the first four bytes of a downloaded body with this marker and
	 * ENCRYPTED_FLAG_AES to pick the cipher, and MakePacketDone writes one of the two before the
	 * encrypted bytes.
	 */
	protected static final byte ENCRYPTED_FLAG[] = {(byte)0x0f, (byte)0x1e, (byte)0x2d, (byte)0x3c};	
	protected static final byte ENCRYPTED_FLAG_AES[] = {(byte)0x0f, (byte)0x1e, (byte)0x2d, (byte)0x3f};	
	/**
	 * Appended after the lowercased password and login name to form the cipher key in both
	 * GetPacketData and MakePacketDone, so both sides must build the key in the same order.
	 */
	protected static final char DEJALINK_KEY[] = {'K', 'E', 'Y', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'};
	
	/**
	 * Sent as plain form fields in every request and lowercased into the cipher key; SetLoginInfo
	 * must set both to non-null strings before any request or VerifyLogin.
	 */
	private String m_sLoginName;
	private String m_sPassword;
	
	/**
	 * Every network call passes the full URL, the post body and the alternate URL to fetchPage,
	 * and callers treat a null result as a failed connection.
	 */
	private Inet m_cInet = new Inet();
	
	/**
	 * Set only by Lock once the flag packet is created or reused; MakePacket, RemoveOldPackets and
	 * RemoveFlagPacket act only while it is true.
	 */
	private boolean m_bLocked = false;
	/**
	 * Once true, VerifyLogin returns success without contacting the server; SwitchDevice sets it
	 * directly so that its Lock call skips the server check.
	 */
	private boolean m_bLoginVerified = false;
	
	/**
	 * Zero means success; most request methods refuse to run while it is non-zero, and
	 * GetPacketData and MakePacketDone set it to LOGONRESULT_CONNECTIONERROR on failure.
	 */
	private int m_iLastError = 0;
	
	/**
	 * This side's last used packet number, loaded lazily from settings by GetPacketNumber and
	 * persisted by SetPacketNumber; zero means not loaded yet.
	 */
	private long m_lPacketNumber = 0;
	/**
	 * The other side's packet number that MakePacketName appends when MAKEPACKET_FLAG_OTHERSIDE is
	 * set; ParsePacket moves it while searching for the next packet to read.
	 */
	private long m_lPacketNumber_OtherSide = 0;
	
	private ClxPPPPacketInfo m_cPacketInfo = null;
	/**
	 * Loaded lazily by GetIDPacketInfo(true) from the first ID packet not named as this side's;
	 * the capability checks and GetMinPacketSize compare both sides' versions and limits.
	 */
	private ClxPPPPacketInfo m_cPacketInfo_OtherSide = null;
	
	/**
	 * Filled by BuildPacketList: names starting with "ID" go here, "PACKET" names to the data
	 * list, and everything else, such as the flag packet and Log.txt, to the other list, each
	 * sorted by name.
	 */
	private SortedVector m_cPacketList_ID = new SortedVector(new PacketComparator(), new PacketFinder());
	private SortedVector m_cPacketList_Data = new SortedVector(new PacketComparator(), new PacketFinder());
	private SortedVector m_cPacketList_Other = new SortedVector(new PacketComparator(), new PacketFinder());
	
	/**
	 * When false, ParsePacket may run without the lock, and CreateFlagPacket and MakePacketDone do
	 * not upload; StoreIDPacket does not overwrite an existing ID packet.
	 */
	private boolean m_bSendingEnabled = true;
	/**
	 * When true, BuildPacketList fetches the file list again; only ParsePacket clears it, so other
	 * callers refetch on every call while it stays set.
	 */
	private boolean m_bReGetPacketList = true;
	
	private String m_sPacketName = null;
	/**
	 * Holds either the packet being read (ParsePacket, ParseRecord) or the one being built
	 * (MakePacket through MakePacketDone), so reading and writing cannot overlap.
	 */
	private ClxPPPPacket m_cCurrentPacket = null;
	private boolean m_bFirstRecord = true;
	
	/**
	 * Cached server status; GetStatusPacket reuses it until asked to refresh, and
	 * ResolveCompanyCode refreshes it for each company code tried.
	 */
	private ClxPPPStatus m_cStatusPacket = null;
	
	/**
	 * With this value VerifyLogin calls ResolveCompanyCode; CreateWebCommand leaves the company
	 * field out for it and for an empty code.
	 */
	public static final String COMPANYCODE_AUTORESOLVE = "-";
	private String m_sCompanyCode = "";
	
	public static final int PACKET_TYPE_NONE = 0;
	public static final int PACKET_TYPE_DATA = 1;
	public static final int PACKET_TYPE_ID = 2;
	public static final int PACKET_TYPE_FLAG = 3;
	
	/**
	 * Bit flags for MakePacketName: OTHERSIDE takes the other side's info and number, BASE leaves
	 * the number off; both together, value 3, give the other side's base name.
	 */
	public static final int MAKEPACKET_FLAG_NONE = 0;
	public static final int MAKEPACKET_FLAG_OTHERSIDE = 1;
	public static final int MAKEPACKET_FLAG_BASE = 2;
	
	/**
	 * Bit flags for RemoveOldPackets; REMOVEFLAG_ALL is SELF and OTHERSIDE combined, and IDPACKET
	 * switches the search from data packets to ID packets.
	 */
	public static final int REMOVEFLAG_SELF = 1;
	public static final int REMOVEFLAG_OTHERSIDE = 2;
	public static final int REMOVEFLAG_ALL = 3;
	public static final int REMOVEFLAG_IDPACKET = 4;
	
	public static final int LOGONRESULT_BADLOGIN = 1;
	public static final int LOGONRESULT_LOGINALREADYEXISTS = 2;
	public static final int LOGONRESULT_PAYMENTFAILED = 3;
	public static final int LOGONRESULT_BADDATAFORMAT = 4;	
	public static final int LOGONRESULT_INVALIDCREDITCARD = 5;	
	public static final int LOGONRESULT_SUBSCRIPTIONEXPIRED = 7;
	public static final int LOGONRESULT_SUCCESS = 0;
	
	public static final int LOGONRESULT_LOCKFAILED = 1000003;
	public static final int LOGONRESULT_TOOMANYDEVICES = 1000002;
	public static final int LOGONRESULT_CANCELED = 1000001;
	public static final int LOGONRESULT_CONNECTIONERROR =  1000000;
	public static final int LOGONRESULT_UNKNOWNERROR = 4000001;
	
	public static final int LOGONRESULT_CREDITCARDEXPIRED = 10;
	public static final int LOGONRESULT_CREDITCARDEXPIRING = 11;	
	
	public static final int LOGONRESULT_RESENDPENDING = 1000004;
	
	public static final int LOGONRESULT_VERSIONNOTSUPPORTED = 100;
	
	/**
	 * The first entry is the auto-resolve marker; ResolveCompanyCode starts at the second entry
	 * and tries them in this order.
	 */
	public static final String[] COMPANYCODES = {"-", "ZALDANIX", "CLTEST", "AURIC", "INFOSTREET", "PROSPECTS", "CLG", "CLMULTIUSER"};
	
	/**
	 * Page names appended to the base URL by CreateWebCommand; the login fields and parameters
	 * travel in the POST body, not the query string.
	 */
	public static final String COMMAND_UPDATE = "Update.aspx?";
	public static final String COMMAND_STATUS = "Status.aspx?";
	public static final String COMMAND_LISTFILES = "ListFiles.aspx?";
	public static final String COMMAND_GETFILE = "GetFile.aspx?";
	public static final String COMMAND_SAVEFILE = "SaveFile.aspx?";
	public static final String COMMAND_DELETEFILE = "DeleteFile.aspx?";
	
	/**
	 * Settings keys for this side's last packet number, one per record type when per-type packets
	 * are supported and the plain key otherwise.
	 */
	public static final String SETTING_LASTPACKETNUMBER_WEB = "lastPacketWeb";
	public static final String SETTING_LASTPACKETNUMBER_WEBT = "lastPacketWebT";	// Todos
	public static final String SETTING_LASTPACKETNUMBER_WEBA = "lastPacketWebA";	// Address
	public static final String SETTING_LASTPACKETNUMBER_WEBM = "lastPacketWebM";	// MMO
	public static final String SETTING_LASTPACKETNUMBER_WEBD = "lastPacketWebD";	// Calendar
	public static final String SETTING_COMPANYCODE = "companyCode";
	
	/**
	 * Record type as a character code (65, 84, 77 or 68) that chooses the data packet extension
	 * and the settings key; m_iLastType lets GetPacketNumber notice a change of type.
	 */
	private int m_iCurrentType = 0;
	private int m_iLastType = 0;
	
	/**
	 * First response byte from SaveFile when FAIL_IF_EXISTS=TRUE blocks the write;
	 * CreateFlagPacket treats it as losing the lock.
	 */
	protected static final int ERROR_FILEALREADYEXISTS = 6;
	
	/**
	 * Track ParsePacket's one-time phase that reads packets with the DAT extension before
	 * switching to per-type extensions.
	 */
	private boolean m_bParsedOldPackets = false;
	private boolean m_bCheckedForOldPackets = false;
	
	/**
	 * Orders packets by exact, case-sensitive name so that SortedVector.sortedAdd keeps each list
	 * sorted the way PacketFinder searches it.
	 */
	protected static class PacketComparator implements Comparator<ClxPPPPacket> {
		@Override
		public boolean equals(Object obj) {
			return false;
		}

		@Override
		public int compare(ClxPPPPacket o1, ClxPPPPacket o2) {
			return o1.m_sPacketName.compareTo(o2.m_sPacketName);
		}		
	}
	
	/**
	 * Compares a String key with an element's packet name so that SortedVector.Find can search by
	 * name; the key must be a String or the cast throws ClassCastException.
	 */
	protected static class PacketFinder implements Comparator {
		@Override
		public boolean equals(Object obj) {
			return false;
		}

		@Override
		public int compare(Object key, Object element) {
			String sKey = (String)key;
			ClxPPPPacket packet2 = (ClxPPPPacket)element;
			return sKey.compareTo(packet2.m_sPacketName);
		}		
	}	
	
	/**
	 * A request body is the login fields, then "&NAME=value" parameters, and, for uploads, a
	 * single zero byte followed by the file data; cPost stays null until the first AddPost.
	 */
	protected static class WebCommand {
		public String sCommand = null;
		public ByteArrayOutputStream cPost = null;
		
		/**
		 * ByteArrayOutputStream.write(byte[]) declares IOException, so it is caught and logged
		 * rather than passed to the caller.
		 */
		public void AddPost(byte p[]) {
			try {
				if (cPost == null) cPost = new ByteArrayOutputStream();
				cPost.write(p);
			} catch (IOException e) {
				Log.e(TAG, "WebCommand.AddPost()", e);
			}
		}
		
		public void AddPost(byte b) {
			try {			
				if (cPost == null) cPost = new ByteArrayOutputStream();
				cPost.write(b);
			} catch (Exception e) {
				Log.e(TAG, "WebCommand.AddPost()(2)", e);
			}
		}		
	}
	
	/**
	 * Builds the URL from the primary base and the command, then starts the body with the
	 * credentials. For example, login "u", password "p" and company "X" give
	 * "LOGIN=u&PASSWORD=p&COMPANY_CODE=X", and callers append their own parameters after it.
	 */
	protected WebCommand CreateWebCommand(String csCommand) {
		WebCommand cmd = new WebCommand();
		cmd.sCommand = m_csURL + csCommand;
		
		String sPost = "LOGIN=" + m_sLoginName + "&PASSWORD=" + m_sPassword;
		if (m_sCompanyCode.equals("") == false && m_sCompanyCode.equals("-") == false)
			sPost += "&COMPANY_CODE=" + m_sCompanyCode;
		
		cmd.AddPost(sPost.getBytes());
		return cmd;
	}
	
	/**
	 * Checks the credentials once per session and then the ID packets on the server. With a blank
	 * login or password it returns LOGONRESULT_BADLOGIN; otherwise the result comes from
	 * ResolveCompanyCode or the status packet. On success it lists the server files, enforces the
	 * two-device rule and stores this side's ID packet; on failure it records the code with
	 * SetLastError.
	 */
	public int VerifyLogin() {
		int iResult = LOGONRESULT_SUCCESS;
		
		// The error is cleared first so that an earlier failure does not block this attempt;
		// BuildPacketList and StoreIDPacket below both check it.
		SetLastError(LOGONRESULT_SUCCESS);
		if (m_bLoginVerified == false) {
			Log.d(TAG, "VerifyLogin() START");
			
			if (m_sLoginName.equals("") || m_sPassword.equals("")) {
				Log.d(TAG, "VerifyLogin - Blank username/password");
				iResult = LOGONRESULT_BADLOGIN;
			} else {
				if (m_sCompanyCode.equals(COMPANYCODE_AUTORESOLVE))
					iResult = ResolveCompanyCode();
				else {
					ClxPPPStatus cStatus = GetStatusPacket();
					iResult = cStatus.m_iLoginResult;
				}
				
				// An expiring card still allows login, so it is reported as success.
				if (iResult == LOGONRESULT_CREDITCARDEXPIRING) iResult = LOGONRESULT_SUCCESS;
			
				if (iResult == LOGONRESULT_SUCCESS)
					m_bLoginVerified = true;
				else 
					SetLastError(iResult);
				
				// Forces a fresh file list, because the login may have changed which files the
				// server returns.
				m_bReGetPacketList = true;
				if (m_bLoginVerified) {
					boolean bFoundMatchingLogin = false;
					// A listing failure turns the result into a connection error, but
					// m_bLoginVerified stays true from the step above.
					if (BuildPacketList() == false) iResult = LOGONRESULT_CONNECTIONERROR;
		
					//With two or more ID packets on the server, one of exactly two must belong to this user
					int iPacketCount_ID = m_cPacketList_ID.size();			
					if (iPacketCount_ID >= 2) {
						//See if there is an ID packet for this user
						if (iPacketCount_ID == 2) {
							// This side's ID name has no packet number, for example
							// "ID_APP_X1.DAT". With exactly two ID packets one must have this
							// name; with three or more the loop is skipped and the result is
							// always LOGONRESULT_TOOMANYDEVICES.
							String sFilename = MakePacketName(m_cPacketInfo, PACKET_TYPE_ID, MAKEPACKET_FLAG_BASE);
							for (int iIndex = 0; iIndex < iPacketCount_ID; iIndex++) {
								ClxPPPPacket cPacket = (ClxPPPPacket)m_cPacketList_ID.elementAt(iIndex);
								if (cPacket.m_sPacketName.equals(sFilename)) {
									bFoundMatchingLogin = true;
									break;
								}
							}
						}
					
						if (bFoundMatchingLogin == false) {
							iResult = LOGONRESULT_TOOMANYDEVICES;
						}
					}
						
					//If verify login success, go ahead and store ID packet as well
					if (iResult == LOGONRESULT_SUCCESS) StoreIDPacket();
				}
			}
			Log.d(TAG, "VerifyLogin() END - returning " + ResultCodeToString(iResult));
		}
		return(iResult);
	}	
	
	/**
	 * Takes the lock in three steps: verify the login, list the files, then create or reuse the
	 * flag packet. A failure at any step leaves it unlocked. With sending disabled
	 * CreateFlagPacket returns false, so Lock fails. A call while already locked returns true
	 * without contacting the server.
	 */
	public boolean Lock() {
		if (m_bLocked == false) {		
			if (VerifyLogin() == LOGONRESULT_SUCCESS) {			
				if (BuildPacketList()) {				
					if(CreateFlagPacket()) {
						m_bLocked = true;
						Log.d(TAG, "Lock() succeeded");
					}
				}
			}
			
			if (m_bLocked == false) Log.d(TAG, "Lock() failed");
		}
		return(m_bLocked);
	}
	
	public boolean Unlock() {
		if (m_bLocked) {
			Log.d(TAG, "Unlock()");
			
			// RemoveFlagPacket only deletes while m_bLocked is still true, so it must run before
			// the flag is cleared; its result is ignored.
			RemoveFlagPacket();
			m_bLocked = false;
			
			// Refresh the packet list
			m_bReGetPacketList = true;
		}
		return(m_bLocked == false);
	}	
	
	/**
	 * Uploads this side's ID record under its base ID name and reports success only when the
	 * response's first byte is 0. It refuses with a blank login, an unverified login or a pending
	 * error.
	 */
	protected boolean StoreIDPacket() {
		if (m_sLoginName == "") {
			Log.d(TAG, "StoreIDPacket() returning FALSE, m_sLoginName is blank");
			return(false);
		}
		
		if (m_bLoginVerified == false) {
			Log.d(TAG, "StoredIDPacket() returning FALSE, m_bLoginVerified is false");
			return(false);
		}
		
		if (GetLastError() != LOGONRESULT_SUCCESS) {
			Log.d(TAG, "StoreIDPacket() returning FALSE, GetLastError() != 0");
			return(false);
		}
			
		String sName = MakePacketName(m_cPacketInfo, PACKET_TYPE_ID, MAKEPACKET_FLAG_BASE);
		
		ClxPPPPacket pIDPacket = GetPacket(sName, m_cPacketList_ID);
		// An existing ID packet is left alone while sending is disabled, so a read-only session
		// does not replace the stored description of this side.
		if (pIDPacket != null && m_bSendingEnabled == false) {
			Log.d(TAG, "StoreIDPacket() - END - Returning early, since sending is disabled");
			return(false); // Don't overwrite the ID packet if sending is disabled
		}

		WebCommand cmd = CreateWebCommand(COMMAND_SAVEFILE);
		
		//Params
		String sParams = "&FILE_NAME=" + sName + "&NO_FILEDATE_CHANGE=TRUE";		
		cmd.AddPost(sParams.getBytes());
		cmd.AddPost((byte)0);
		
		//Data
		String sPost = IDPacket_to_String(m_cPacketInfo);		
		cmd.AddPost(sPost.getBytes());
		
		// The body is the parameters, a zero separator and the tab-separated record from
		// IDPacket_to_String.
		byte pbResult[] = m_cInet.fetchPage(cmd.sCommand, cmd.cPost.toByteArray(),
				Helper.StringReplace(cmd.sCommand, m_csURL, m_csURLAlternate));
		LogResultCode(pbResult, "ClxPPPHostService.StoreIDPacket()");
		
		boolean bSuccess = (pbResult != null && pbResult[0] == LOGONRESULT_SUCCESS);
		return(bSuccess);
	}

	protected String MakePacketName(ClxPPPPacketInfo cpppPacketInfo, int iType, int iFlag) {
		return(MakePacketName(cpppPacketInfo, iType, iFlag, 0));
	}
	/**
	 * Each packet has a unique filename. The first part defines whether it is a data, ID or flag packet, depending on type.
	 * Then it contains the application name and IDs, and finally the packet number.
	 * @param cpppPacketInfo	The PacketInfo for the packet
	 * @param iType				The type of packet
	 * @param iFlag				Flags affecting if the other side info is used etc.
	 * @param iExtensionType	The record type used for the extension, 0 for the current type
	 * @return the upper case packet name, or "" if no name could be made
	 */	
	protected String MakePacketName(ClxPPPPacketInfo cpppPacketInfo, int iType, int iFlag, int iExtensionType) {
		// For example, app "APP", ID1 "X1", an empty ID2, own packet number 7 and current type 65
		// with per-type support give "PACKET_APP_X1_7.ADR".
		String sFilename = "";
		long lPacketNumber = 0;
		boolean bFlagPacket = false;
		String sPrefix = "";
		ClxPPPPacketInfo cPacketInfo = null;
		
		if (iType == PACKET_TYPE_DATA) {
			sPrefix = "PACKET_";
		} else if (iType == PACKET_TYPE_ID) {
			sPrefix = "ID_";
			// ID packets are always named without a number, whatever flags the caller passed.
			iFlag |= MAKEPACKET_FLAG_BASE; // no packet number for ID type packets
		} else if (iType == PACKET_TYPE_FLAG) {
			//Packet name is always the same
			sPrefix = "FLAG";
			// The flag name has no app or IDs, and GetPacketExtension gives data extensions only
			// to data packets, so every side uses "FLAG.DAT".
			sFilename = sPrefix;
			bFlagPacket = true;
		}

		if (bFlagPacket == false) {
			// Own side: an empty ID2 adds no segment, so names never contain "__".
			if ((iFlag & MAKEPACKET_FLAG_OTHERSIDE) == 0) {
				sFilename = sPrefix + cpppPacketInfo.m_sApp + "_" + cpppPacketInfo.m_sID1;
				if (cpppPacketInfo.m_sID2.equals(""))
					{/*Leave blank*/}
				else {
					sFilename += "_" + cpppPacketInfo.m_sID2;
				}
				
				//Add the packet number at the end
				if ((iFlag & MAKEPACKET_FLAG_BASE) == 0) lPacketNumber = GetPacketNumber();
			} else {
				// Other side: if no other ID packet exists, the name stays "" and the method
				// returns "", which callers test for.
				if (m_cPacketInfo_OtherSide == null) m_cPacketInfo_OtherSide = GetIDPacketInfo(true);
				if (m_cPacketInfo_OtherSide != null) {
					cPacketInfo = m_cPacketInfo_OtherSide;
					sFilename = sPrefix + cPacketInfo.m_sApp + "_" + cPacketInfo.m_sID1;
					if (cPacketInfo.m_sID2.equals(""))
						{/*Leave blank*/}
					else {
						sFilename += "_" + cPacketInfo.m_sID2;
					}
	
					//Add the packet number at the end
					if ((iFlag & MAKEPACKET_FLAG_BASE) == 0) lPacketNumber = m_lPacketNumber_OtherSide;
				}
			}
		}
		
		// The app and ID part is cut to 40 characters before the number is added. A 45-character
		// base becomes 40 characters plus "_12.ADR", so two bases that share their first 40
		// characters produce the same name.
		if (!sFilename.equals("")) {
			//Filename may have to be truncated to fit w/ packet # and still remain unique
			if (sFilename.length() > 40) sFilename = sFilename.substring(0, 40);
			
			// A packet number of 0 adds no suffix; this is how BASE names and other-side names
			// with a zero number come out.
			if (lPacketNumber != 0) {
				sFilename += "_" + String.valueOf(lPacketNumber); 
			}
			
			sFilename += "." + GetPacketExtension(iType, iExtensionType);	
			// Names are uppercased; GetPacket compares exactly, so lookups match only server names
			// that are stored in upper case.
			sFilename = sFilename.toUpperCase();
		}		

		return(sFilename);
	}
	
	/**
	 * Returns this side's current packet number, loading it once from settings or the server and
	 * caching it in m_lPacketNumber. MakePacket adds one to it for each new packet.
	 */
	protected long GetPacketNumber() {
		// The packet extension can change depending on the specified conduit name, make sure fresh packet number for each type
		if (IsCurrentTypeSupported()) {
			// A change of record type zeroes the cache so that the number is loaded again from
			// that type's own settings key.
			if (m_iLastType != GetCurrentType()) m_lPacketNumber = 0;
			m_iLastType = GetCurrentType();
		}

		if (m_lPacketNumber == 0) {		
			//Read it from the settings
			if (IsCurrentTypeSupported()) {
				switch (GetCurrentType()) {
					case 65: // 'A'
						m_lPacketNumber = Helper.getSetting_Long(SETTING_LASTPACKETNUMBER_WEBA, 0);
						break;
					case 84: // 'T'
						m_lPacketNumber = Helper.getSetting_Long(SETTING_LASTPACKETNUMBER_WEBT, 0);
						break;
					case 77: // 'M'
						m_lPacketNumber = Helper.getSetting_Long(SETTING_LASTPACKETNUMBER_WEBM, 0);
						break;
					case 68: // 'D'
						m_lPacketNumber = Helper.getSetting_Long(SETTING_LASTPACKETNUMBER_WEBD, 0);
						break;
				}
			} else
				m_lPacketNumber = Helper.getSetting_Long(SETTING_LASTPACKETNUMBER_WEB, 0);
			
			// A stored value of 0 or 1 falls back to the highest own packet on the server. For
			// example, with own packets 3 and 12 listed it becomes 12; with none it becomes 1.
			if (m_lPacketNumber <= 1) { //fall back to the highest packet number of this side on the server
				long lHighNumber = GetHighestPacketNumber(0, 0);
				if (lHighNumber >= 1) m_lPacketNumber = lHighNumber;
				else m_lPacketNumber = 1;
			}
		}
		return(m_lPacketNumber);
	}

	/**
	 * Takes the text between the last '_' and the last '.', so "PACKET_APP_X1_12.ADR" gives 12. A
	 * name without both characters, or with a non-numeric part, throws an exception.
	 */
	protected long GetPacketNumber(String sPacketName) {
		int iIndex2 = sPacketName.lastIndexOf('_');
		sPacketName = sPacketName.substring(iIndex2+1, sPacketName.lastIndexOf('.'));
		return Integer.valueOf(sPacketName);
	}
	
	/**
	 * Caches the number and writes it to the settings key for the current type, so the next
	 * session continues from it.
	 */
	protected void SetPacketNumber(long lPacketNumber) {
		m_lPacketNumber = lPacketNumber;
		
		//Persist it to the settings
		if (IsCurrentTypeSupported()) {
			switch (GetCurrentType()) {
				case 65: // 'A'
					Helper.saveSetting(SETTING_LASTPACKETNUMBER_WEBA, m_lPacketNumber);
					break;
				case 84: // 'T'
					Helper.saveSetting(SETTING_LASTPACKETNUMBER_WEBT, m_lPacketNumber);
					break;
				case 77: // 'M'
					Helper.saveSetting(SETTING_LASTPACKETNUMBER_WEBM, m_lPacketNumber);
					break;
				case 68: // 'D'
					Helper.saveSetting(SETTING_LASTPACKETNUMBER_WEBD, m_lPacketNumber);
					break;
			}
		} else
			Helper.saveSetting(SETTING_LASTPACKETNUMBER_WEB, m_lPacketNumber);
	}
	
	/**
	 * These public overloads always search the other side's packets: the no-argument forms use the
	 * current type, and the one-argument forms treat their argument as the record type, not as a
	 * flag.
	 */
	public long GetHighestPacketNumber() {
		long lHighest = GetHighestPacketNumber(0);
		return lHighest;
	}
	
	public long GetLowestPacketNumber() {
		long lLowest = GetLowestPacketNumber(0);
		return lLowest;
	}
	
	public long GetHighestPacketNumber(int iFlag) {
		long lHighest = GetHighestPacketNumber(1, iFlag);
		return lHighest;
	}
	
	public long GetLowestPacketNumber(int iFlag) {
		long lLowest = GetLowestPacketNumber(1, iFlag);
		return lLowest;
	}	
	
	/**
	 * Here iFlag chooses the side (0 own, 1 other) and iType the record type, where -1 matches any
	 * extension.
	 */
	protected long GetHighestPacketNumber(int iFlag, int iType) {
		long lPacketNumber = GetLowHighPacketNumber(iFlag, true, -1, -1, iType);
		return(lPacketNumber);	
	}
	
	protected long GetLowestPacketNumber(int iFlag, int iType) {
		long lPacketNumber = GetLowHighPacketNumber(iFlag, false, -1, -1, iType);
		return(lPacketNumber);	
	}
	
	/**
	 * Scans the cached data list for one side's packets and returns the lowest number not below
	 * lLow or the highest not above lHigh (-1 means no bound). It returns 0 when none match or the
	 * base name cannot be built. For example, numbers 3, 7 and 9 with lLow 5 give a lowest of 7.
	 */
	protected long GetLowHighPacketNumber(int iFlag, boolean bHighest, int lLow, int lHigh, int iType) {
		long lPacketNumber = 0;
		long lLowPacketNumber = 0;
		int iPacketCount = 0;
		
		// The base name carries no number, for example "PACKET_APP_X1.ADR".
		String sName = MakePacketName(m_cPacketInfo, PACKET_TYPE_DATA, iFlag | MAKEPACKET_FLAG_BASE);
	
		if (sName != "") {
			iPacketCount = m_cPacketList_Data.size();
			String sPacketFormat = GetPacketExtension(PACKET_TYPE_DATA, iType);
			
			String sName2 = sName.toUpperCase();
			int iIndex = sName2.lastIndexOf('.');
			// Removing the extension and adding "_" gives the prefix "PACKET_APP_X1_", so
			// "PACKET_APP_X12_3.ADR" from another ID does not match.
			if (iIndex >= 0) sName2 = sName2.substring(0, iIndex);

			sName2 += "_";
			
			for (int iIndex2 = 0; iIndex2 < iPacketCount; iIndex2++) {
				ClxPPPPacket packet2 = (ClxPPPPacket)m_cPacketList_Data.elementAt(iIndex2);
				String sName3 = packet2.m_sPacketName.toUpperCase();
				String sFormat2 = GetExtensionFromName(sName3);
				
				//When iType == -1, don't compare file extension
				if (sName3.startsWith(sName2) && (iType == -1 || sPacketFormat.equals(sFormat2))) {
					// iType -1 skips the extension comparison, so packets of every record type are
					// counted.
					long lNumber2 = GetPacketNumber(sName3); 
					// Number 0 is never counted, so 0 can mean "no packet found" to callers.
					if ((lLowPacketNumber == 0 || lNumber2 < lLowPacketNumber) && 
						lNumber2 != 0                                          && 
						(lLow == -1 || (lNumber2 >= lLow) )                       ) {
						lLowPacketNumber = lNumber2;
					}
						
					if ((lPacketNumber == 0 || lNumber2 > lPacketNumber) && 
						lNumber2 != 0                                    && 
						(lHigh == -1 || (lNumber2 <= lHigh) )               ) {
						lPacketNumber = lNumber2;
					}
				}
			}
		}

		// Both bounds are tracked in one pass; the flag only chooses which one is returned.
		if (bHighest == false)
			lPacketNumber = lLowPacketNumber;
		
		return(lPacketNumber);
	}	
	
	/**
	 * With bOtherSide false it returns this side's info. Otherwise it returns the cached
	 * other-side info, or it downloads the first ID packet whose name differs from this side's ID
	 * name. It returns null when there is no such packet, no own info, or the download fails.
	 */
	public ClxPPPPacketInfo GetIDPacketInfo(boolean bOtherSide) {
		ClxPPPPacketInfo m_pPacketInfo = null;
		ClxPPPPacket pIDPacket;
		int iIndex;
		
		if (bOtherSide == false) 
			m_pPacketInfo = m_cPacketInfo;
		else {			
			if (bOtherSide && m_cPacketInfo_OtherSide != null) 
				m_pPacketInfo = m_cPacketInfo_OtherSide;
			else {
				if (m_cPacketInfo != null) {
					String sName = MakePacketName(m_cPacketInfo, PACKET_TYPE_ID, MAKEPACKET_FLAG_BASE);
					int iPacketCount = m_cPacketList_ID.size();
					for (iIndex = 0; iIndex < iPacketCount; iIndex++) {
				    	pIDPacket = (ClxPPPPacket)m_cPacketList_ID.elementAt(iIndex);
				    	if (pIDPacket.m_sPacketName.equals(sName) == false) {
				    		m_pPacketInfo = GetIDPacketInfo(pIDPacket.m_sPacketName);
				    		break;
				    	}
					}
				}
			}
		}
		
		return(m_pPacketInfo);
	}
	
	/**
	 * Returns null unless the named packet is in the cached ID list and its data downloads; the
	 * body is parsed by String_to_IDPacket.
	 */
	protected ClxPPPPacketInfo GetIDPacketInfo(String sPacketName) {
		ClxPPPPacketInfo m_pPacketInfo = null;
		
		//Make sure an ID packet with this name exists in packet list
		ClxPPPPacket cPacket = GetPacket(sPacketName, m_cPacketList_ID);				

		if (cPacket != null) {
			if (GetPacketData(cPacket)) {
				m_pPacketInfo = new ClxPPPPacketInfo();
				String sData = new String(cPacket.m_cbData);
				String_to_IDPacket(sData, m_pPacketInfo);
			}
		}
		
		return(m_pPacketInfo);
	}
	
	/**
	 * Fetches the server's file list and rebuilds the three cached lists. It returns true without
	 * a request when no refresh is flagged, and false when an error is pending or the fetch fails.
	 */
	protected boolean BuildPacketList() {
		boolean bResult = true;
		
		if (m_bReGetPacketList == false)
			return(true);		
		
		Log.d(TAG, "BuildPacketList()");
		if (GetLastError() != LOGONRESULT_SUCCESS){
			Log.d(TAG, "BuildPacketList() returning false - GetLastError() != 0");
			return(false);
		}
			
		WebCommand cmd = CreateWebCommand(COMMAND_LISTFILES);
		byte pResult[] = m_cInet.fetchPage(cmd.sCommand, cmd.cPost.toByteArray(),
				Helper.StringReplace(cmd.sCommand, m_csURL, m_csURLAlternate));
		if (pResult != null) {
			String sPacket;
			// A response that begins with two zero bytes has them skipped so that the rest reads
			// as plain text.
			if (pResult[0] == 0 && pResult[1] == 0) {
				//Skip the first two zero bytes, so it can be read as a regular string
				sPacket = new String(pResult, 2, pResult.length-2);
			}else
				sPacket = new String(pResult);
			
			// The lists are cleared only after a response arrives, so a failed fetch leaves the
			// previous lists in place.
			m_cPacketList_ID.removeAllElements();
			m_cPacketList_Data.removeAllElements();
			m_cPacketList_Other.removeAllElements();
			
			int iPacketCount = 0;
			// Each line holds a file name, a tab and its last-updated time, which
			// ConvertWebStringToDate parses.
			ClxStringToken cToken = new ClxStringToken(sPacket, "\r\n");
			String sPacketInfo;
			while (cToken.hasMoreTokens()) {
				sPacketInfo = cToken.getNextToken();
				ClxStringToken cPacketToken = new ClxStringToken(sPacketInfo, "\t");

				ClxPPPPacket cPacket = new ClxPPPPacket();
				cPacket.m_sPacketName = cPacketToken.getNextToken();
				String sLastUpdatedTime = cPacketToken.getNextToken();
				cPacket.m_dLastUpdated = ConvertWebStringToDate(sLastUpdatedTime);
				cPacket.m_bListPacket = true;
				
				String sPacketUpper = cPacket.m_sPacketName.toUpperCase();
				// The prefix test is case-insensitive, but the stored name keeps the server's
				// case.
				if (sPacketUpper.startsWith("ID")) {
					cPacket.m_iPacketType = ClxPPPPacket.PACKETTYPE_ID;
					m_cPacketList_ID.sortedAdd(cPacket);
				} else if (sPacketUpper.startsWith("PACKET")) {
					cPacket.m_iPacketType = ClxPPPPacket.PACKETTYPE_DATA;
					m_cPacketList_Data.sortedAdd(cPacket);
				} else {
					cPacket.m_iPacketType = ClxPPPPacket.PACKETTYPE_OTHER;
					m_cPacketList_Other.sortedAdd(cPacket);
				}
				
				iPacketCount++;
			}
				
			Log.d(TAG, "Found " + iPacketCount + " packets");
		} else {
			Log.d(TAG, "BuildPacketList() - returning FALSE - result is NULL!");
			bResult = false;
		}
		return(bResult);
	}
	
	protected ClxPPPPacket GetPacket(String sPacketName, SortedVector cPacketList) {
		ClxPPPPacket cPacket = null;		
		if (cPacketList == null) {
			String sName = sPacketName.toUpperCase();
			// With no list given, the list is chosen from the name's prefix; Find then compares
			// the name exactly as given.
			if (sName.startsWith("ID_"))
				cPacketList = m_cPacketList_ID;
			else if (sName.startsWith("DATA_"))
				cPacketList = m_cPacketList_Data;
			else
				cPacketList = m_cPacketList_Other;
		}
		cPacket = (ClxPPPPacket)cPacketList.Find(sPacketName);
		return(cPacket);		
	}
	
	/**
	 * Writes 14 tab-separated fields in a fixed order, with the two booleans as 1 or 0.
	 * String_to_IDPacket reads them in the same order, so both must change together.
	 */
	protected String IDPacket_to_String(ClxPPPPacketInfo pPacketInfo) {
		String sPacket = "";
		
		int iHH = (pPacketInfo.m_bHH) ? 1 : 0;
		int iRegistered = (pPacketInfo.m_bRegistered) ? 1 : 0;
	
		String sLastSyncDate = Helper.ConvertDate(pPacketInfo.m_dtLastSyncDate, 1, false);
		sPacket = pPacketInfo.m_sApp + "\t" +
			      pPacketInfo.m_sID1 + "\t" +
				  pPacketInfo.m_sID2 + "\t" +
				  pPacketInfo.m_iMaxPacketSize + "\t" +
				  pPacketInfo.m_sConduits + "\t" +
				  sLastSyncDate + "\t" +
				  pPacketInfo.m_iRecordCount + "\t" +
				  pPacketInfo.m_sDisplayName + "\t" +
				  iHH + "\t" +
				  pPacketInfo.m_sExcludedCategories + "\t" +
				  pPacketInfo.m_iSupportedVersion + "\t" +
				  pPacketInfo.m_iRequiredVersion + "\t" +
				  pPacketInfo.m_sProductCode + "\t" +
				  iRegistered;
		return(sPacket);
	}
	
	/**
	 * The first eight fields are read without checks; the later ones are optional. A missing H/H
	 * field sets m_bHH to false, and the other missing fields keep the values already in
	 * cPacketInfo. A non-numeric number field throws NumberFormatException.
	 */
	protected void String_to_IDPacket(String packet2, ClxPPPPacketInfo cPacketInfo) {
		boolean bRegistered;
		String sLastSyncDate;
		int iHH;
		
		if (cPacketInfo != null) {
			ClxStringToken cToken = new ClxStringToken(packet2.trim(), "\t");
			
			cPacketInfo.m_sApp = cToken.getNextToken();
			cPacketInfo.m_sID1 = cToken.getNextToken();
			cPacketInfo.m_sID2 = cToken.getNextToken();
			cPacketInfo.m_iMaxPacketSize = Integer.valueOf(cToken.getNextToken());
			cPacketInfo.m_sConduits = cToken.getNextToken();
			sLastSyncDate = cToken.getNextToken();
			cPacketInfo.m_iRecordCount = Integer.valueOf(cToken.getNextToken());		
			cPacketInfo.m_sDisplayName = cToken.getNextToken();
 						
			cPacketInfo.m_dtLastSyncDate = Helper.ConvertDate(sLastSyncDate, 1, false);
			
			// H/H
			if (cToken.hasMoreTokens()) {
				iHH = Integer.valueOf(cToken.getNextToken());
				if (iHH == 1)
					cPacketInfo.m_bHH = true;
				else
					cPacketInfo.m_bHH = false;
			} else
				cPacketInfo.m_bHH = false;
			
			// Categories
			if (cToken.hasMoreTokens()) {
				cPacketInfo.m_sExcludedCategories = cToken.getNextToken();
			}

			// Supported Version
			if (cToken.hasMoreTokens()) {
				cPacketInfo.m_iSupportedVersion = Integer.valueOf(cToken.getNextToken());
			}

			// Required Version
			if (cToken.hasMoreTokens()) {
			      	cPacketInfo.m_iRequiredVersion = Integer.valueOf(cToken.getNextToken());
			}
			
			// Product Code
			if (cToken.hasMoreTokens()) {
			      	cPacketInfo.m_sProductCode = cToken.getNextToken();
			}

			// Is Registered
			if (cToken.hasMoreTokens()) {
				int iRegistered = Integer.valueOf(cToken.getNextToken());
				bRegistered = (iRegistered == 1) ? true : false;
			      	cPacketInfo.m_bRegistered = bRegistered;
			}
			
		}		
	}	
	
	/**
	 * Only for log output; codes without a case are shown as "<unknown> [code]".
	 */
	protected String ResultCodeToString(int iResult) {
		String sResult;
		
		switch (iResult) {
			case LOGONRESULT_CANCELED:
				sResult = "LOGONRESULT_CANCELED";
				break;
			case LOGONRESULT_BADDATAFORMAT:
				sResult = "LOGONRESULT_BADDATAFORMAT";
				break;
			case LOGONRESULT_BADLOGIN:
				sResult = "LOGONRESULT_BADLOGIN";
				break;
			case LOGONRESULT_CONNECTIONERROR:
				sResult = "LOGONRESULT_CONNECTIONERROR";
				break;
			case LOGONRESULT_LOCKFAILED:
				sResult = "LOGONRESULT_LOCKFAILED";
				break;
			case LOGONRESULT_LOGINALREADYEXISTS:
				sResult = "LOGONRESULT_LOGINALREADYEXISTS";
				break;
			case LOGONRESULT_PAYMENTFAILED:
				sResult = "LOGONRESULT_PAYMENTFAILED";
				break;
			case LOGONRESULT_SUCCESS:
				sResult = "LOGONRESULT_SUCCESS";
				break;
			case LOGONRESULT_TOOMANYDEVICES:
				sResult = "LOGONRESULT_TOOMANYDEVICES";
				break;
			case LOGONRESULT_INVALIDCREDITCARD:
				sResult = "LOGONRESULT_INVALIDCREDITCARD";
				break;
			case LOGONRESULT_CREDITCARDEXPIRED:
				sResult = "LOGONRESULT_CREDITCARDEXPIRED";
				break;
			case LOGONRESULT_CREDITCARDEXPIRING:
				sResult = "LOGONRESULT_CREDITCARDEXPIRING";
				break;
			case LOGONRESULT_SUBSCRIPTIONEXPIRED:
				sResult = "LOGONRESULT_SUBSCRIPTIONEXPIRED";
				break;
			case LOGONRESULT_RESENDPENDING:
				sResult = "LOGONRESULT_RESENDPENDING";
				break;		
			case LOGONRESULT_UNKNOWNERROR:
				sResult = "LOGONRESULT_UNKNOWNERROR";
				break;
			default:
				sResult = "<unknown> [" + iResult + "]";		
		}
		return(sResult);
	}
	
	protected void LogResultCode(byte[] pResult, String sCaller) {
		String sResult;
		if (pResult != null) { 
			// The first response byte is read as the result code, so 0 logs LOGONRESULT_SUCCESS.
			sResult = ResultCodeToString(pResult[0]);
			Log.d(TAG, "ResultCode (" + sCaller + ") - " + sResult);			
		} else {
			sResult = "No internet connection";
			Log.d(TAG, "ResultCode (" + sCaller + ") - " + sResult);			
		}
	}
	
	public ClxPPPStatus GetStatusPacket() {
		return GetStatusPacket(false);
	}
	
	/**
	 * Returns the cached status unless none exists or a refresh is forced. A null response gives a
	 * status whose login result is LOGONRESULT_CONNECTIONERROR, and that status is cached as well.
	 */
	public ClxPPPStatus GetStatusPacket(boolean bForceRefresh) {
		String sStatusPacket;
	
		if (m_cStatusPacket == null || bForceRefresh) {
			Log.d(TAG, "Retrieving status packet");
	
			m_cStatusPacket = new ClxPPPStatus();
	
			// Execute a quick status check
			WebCommand cmd = CreateWebCommand(COMMAND_STATUS);
			byte pResult[] = m_cInet.fetchPage(cmd.sCommand, cmd.cPost.toByteArray(),
					Helper.StringReplace(cmd.sCommand, m_csURL, m_csURLAlternate));
			if (pResult != null) {
				// A short reply carries the code only in its first byte, and this value is kept
				// when the reply is three bytes or fewer.
				m_cStatusPacket.m_iLoginResult = pResult[0];
				// A longer reply is text: result code, last file update time, server time and
				// polling increment, separated by tabs. Its code replaces the byte read above.
				if (pResult.length > 3) {
						sStatusPacket = new String(pResult).trim();
						
						//Parse returned string
						ClxStringToken cToken = new ClxStringToken(sStatusPacket, '\t');
						String sResultCode = cToken.getNextToken();			
						String sLastUpdatedTime = cToken.getNextToken();
						String sServerTime = cToken.getNextToken();			
						String sPollingIncrement = cToken.getNextToken();
		
						m_cStatusPacket.m_iLoginResult = Integer.valueOf(sResultCode);
						m_cStatusPacket.m_iPollingIncrement = Integer.valueOf(sPollingIncrement);
						m_cStatusPacket.m_dtLastFileUpdatedTime = ConvertWebStringToDate(sLastUpdatedTime);
						m_cStatusPacket.m_dtServerTimeUTC = ConvertWebStringToDate(sServerTime);
				}
			} else {
				Log.d(TAG, "Failed to retrieve status packet, assuming connection error");				
				m_cStatusPacket.m_iLoginResult = LOGONRESULT_CONNECTIONERROR;
			}		
		}
		return(m_cStatusPacket);
	}
	
	protected Date ConvertWebStringToDate(String sDate) {
			Date dtResult;
		
			// A null or empty string maps to the epoch (Date 0) instead of throwing.
			if (sDate == null || sDate.equals("") == true) return new Date(0); 
			
			Calendar cCalToday = Calendar.getInstance();
			
			//Parts
			ClxStringToken cToken = new ClxStringToken(sDate, ' ');
			String sDatePart = cToken.getNextToken();
			String sTimePart = cToken.getNextToken();
			String sAMPMPart = cToken.getNextToken();
			
			//Date
			cToken = new ClxStringToken(sDatePart, '/');
			String sMonth = cToken.getNextToken();
			String sDay = cToken.getNextToken();
			String sYear = cToken.getNextToken();
			
			//Time
			cToken = new ClxStringToken(sTimePart, ':');
			String sHour = cToken.getNextToken();
			String sMinutes = cToken.getNextToken();
			String sSeconds = cToken.getNextToken();
			
			// The expected form is month/day/year, then h:mm:ss, then AM or PM, each part
			// separated by a space.
			boolean bIsPM = sAMPMPart.toUpperCase().equals("PM");		
			int iYear = Integer.valueOf(sYear);
			int iMonth = Integer.valueOf(sMonth);
			int iDay = Integer.valueOf(sDay);
			int iHour = Integer.valueOf(sHour);
			int iMinutes = Integer.valueOf(sMinutes);
			int iSeconds = Integer.valueOf(sSeconds);
			
			// 12 hour clock to 24 hour clock
			if (bIsPM && iHour < 12) iHour = iHour + 12;
			else if (!bIsPM && iHour == 12) iHour = 0;
			
			// Adjust the date, Calendar months are zero based
			cCalToday.set(Calendar.YEAR, iYear);
			// Hours move from the 12-hour to the 24-hour clock: "12:30:00 AM" gives 0, "1:05:00
			// PM" gives 13, "12:30:00 PM" stays 12. Calendar months start at 0, so month 3 is
			// stored as 2. The result uses the default time zone.
			cCalToday.set(Calendar.MONTH, iMonth - 1);
			cCalToday.set(Calendar.DAY_OF_MONTH, iDay);
			cCalToday.set(Calendar.HOUR_OF_DAY, iHour);	
			cCalToday.set(Calendar.MINUTE, iMinutes);
			cCalToday.set(Calendar.SECOND, iSeconds);
			cCalToday.set(Calendar.MILLISECOND, 0);
			
			dtResult = cCalToday.getTime();			
			
			return dtResult;
		}
	
	public void SaveLog() {
		Log.d(TAG, "SaveLog()");
		
		WebCommand cmd = CreateWebCommand(COMMAND_SAVEFILE);
		
		// Replace any log already on the server
		if (GetPacket("Log.txt", m_cPacketList_Other) != null)
			RemovePacket("Log.txt");
		
		// Any existing Log.txt in the cached list is deleted first. The upload also passes
		// FAIL_IF_EXISTS=FALSE, and its response is not checked.
		byte pLog[] = Log.logToString().getBytes();
		Log.d(TAG, "SaveLog() log size: " + pLog.length);
		
		//Params
		cmd.AddPost("&FILE_NAME=Log.txt&FAIL_IF_EXISTS=FALSE&NO_FILEDATE_CHANGE=TRUE".getBytes());
		cmd.AddPost((byte)0);
		
		//Data
		cmd.AddPost(pLog);
		
		m_cInet.fetchPage(cmd.sCommand, cmd.cPost.toByteArray(),
				Helper.StringReplace(cmd.sCommand, m_csURL, m_csURLAlternate));
		Log.d(TAG, "SaveLog() completed");
	}
	
	/**
	 * Takes the server-side lock. An existing flag with this side's info counts as success; one
	 * with different info is a failure. Without a flag it saves one with FAIL_IF_EXISTS=TRUE. It
	 * always returns false while sending is disabled.
	 */
	protected boolean CreateFlagPacket() {
		if (m_bSendingEnabled == false)
			return(false);
		
		boolean bResult = false;
		boolean bFlagPacketExists = false;
		ClxPPPPacketInfo cPacketInfo = new ClxPPPPacketInfo();
		
		bFlagPacketExists = CheckFlagPacket(cPacketInfo);
		if (bFlagPacketExists) {
			// CheckFlagPacket fills cPacketInfo from the flag's body; if that download fails,
			// cPacketInfo stays freshly built and the comparison decides alone.
			if (cPacketInfo.equals(m_cPacketInfo) == false) {
				Log.d(TAG, "CreateFlagPacket() - Unable to create flag packet, already exists for different user");		
				bResult = false;
				bFlagPacketExists = true;
			
			} else {
				Log.d(TAG, "CreateFlagPacket() - Flag packet already exists with this user, using this flag packet");
				bResult = true;
				bFlagPacketExists = true;
			}
		}
			
		if (bFlagPacketExists == false) {
			Log.d(TAG, "CreateFlagPacket() - Creating flag packet");
			
			// Save it
			WebCommand cmd = CreateWebCommand(COMMAND_SAVEFILE);
					
			//Params
			String sParams = "&FILE_NAME=" + MakePacketName(m_cPacketInfo, PACKET_TYPE_FLAG, MAKEPACKET_FLAG_BASE) + 
					         "&FAIL_IF_EXISTS=TRUE&NO_FILEDATE_CHANGE=TRUE";		
			cmd.AddPost(sParams.getBytes());
			cmd.AddPost((byte)0);
					
			//Data
			String sPost = IDPacket_to_String(m_cPacketInfo);		
			cmd.AddPost(sPost.getBytes());
					
			byte pbResult[] = m_cInet.fetchPage(cmd.sCommand, cmd.cPost.toByteArray(),
					Helper.StringReplace(cmd.sCommand, m_csURL, m_csURLAlternate));
			
			bResult = true;
			// Only a missing response or the file-already-exists code counts as failure here; any
			// other first byte is taken as success.
			if (pbResult == null || pbResult[0] == ERROR_FILEALREADYEXISTS) {
				bResult = false;
				Log.d(TAG, "CreateFlagPacket() - Failed to create flag packet");			
			}
		}
		return (bResult);
	}
	
	protected boolean CheckFlagPacket(ClxPPPPacketInfo cPacketInfo) {
		boolean bExists = false;
		
		// Looks up "FLAG.DAT" in the cached non-data list, so the result is only as current as the
		// last BuildPacketList.
		String sPacketName = MakePacketName(m_cPacketInfo, PACKET_TYPE_FLAG, MAKEPACKET_FLAG_BASE);
		ClxPPPPacket cPacket = GetPacket(sPacketName, m_cPacketList_Other);
		if (cPacket != null) {
			bExists = true;
			if (cPacketInfo != null) {
				if (GetPacketData(cPacket)) {
					String sData = new String(cPacket.m_cbData);
					String_to_IDPacket(sData, cPacketInfo);				
				}			
			}
		}		
		
		return(bExists);
	}
	
	/**
	 * Deletes the flag only while locked; otherwise it returns false without a request.
	 */
	protected boolean RemoveFlagPacket() {
		boolean bRemoved = false;
		
		if (m_bLocked) 
			bRemoved = RemovePacket(MakePacketName(m_cPacketInfo, PACKET_TYPE_FLAG, MAKEPACKET_FLAG_BASE));
		return(bRemoved);
	}	

	/**
	 * Any non-null response counts as deleted, and the cached lists are not updated; callers set
	 * m_bReGetPacketList when the change matters.
	 */
	protected boolean RemovePacket(String sPacketName) {
		boolean bResult = false;
		
		Log.d(TAG, "RemovePacket(" + sPacketName + ")");
		
		int iResult = GetLastError();
		if (iResult != LOGONRESULT_CONNECTIONERROR) {
			WebCommand cmd = CreateWebCommand(COMMAND_DELETEFILE);
			
			//Params
			String sParams = "&FILE_NAME=" + sPacketName + "&NO_FILEDATE_CHANGE=TRUE";
			
			cmd.AddPost(sParams.getBytes());
			
			byte pbResult[] = m_cInet.fetchPage(cmd.sCommand, cmd.cPost.toByteArray(),
					Helper.StringReplace(cmd.sCommand, m_csURL, m_csURLAlternate));
			if (pbResult == null) 
				Log.d(TAG, "RemovePacket() - failed to delete packet");
			else
				bResult = true;
		} else
			Log.d(TAG, "RemovePacket() - failed since connection error");
		
		return(bResult);		
	}

	/**
	 * The pattern is sent as FILE_NAME and matched by the server. On any response all cached lists
	 * are emptied and a relist is flagged, because it is not known which files went.
	 */
	protected boolean RemovePacketsWildcard(String packetWildcard) {
		boolean bResult = false;
		
		Log.d(TAG, "RemovePacketsWildcard(" + packetWildcard + ")");
		
		int iResult = GetLastError();
		if (iResult != LOGONRESULT_CONNECTIONERROR) {
			WebCommand cmd = CreateWebCommand(COMMAND_DELETEFILE);
			
			//Params
			String sParams = "&FILE_NAME=" + packetWildcard + "&NO_FILEDATE_CHANGE=TRUE";
			
			cmd.AddPost(sParams.getBytes());
			
			byte pbResult[] = m_cInet.fetchPage(cmd.sCommand, cmd.cPost.toByteArray(),
					Helper.StringReplace(cmd.sCommand, m_csURL, m_csURLAlternate));
			if (pbResult == null) {
				Log.d(TAG, "RemovePacketsWildcard() - failed to delete packet");
			} else {
				m_cPacketList_ID.removeAllElements();
				m_cPacketList_Data.removeAllElements();
				m_cPacketList_Other.removeAllElements();
				
				bResult = true;
				m_bReGetPacketList = true;
			}
		} else
			Log.d(TAG, "RemovePacketsWildcard() - failed since connection error");
		
		return(bResult);		
	}	
	
	/**
	 * Downloads a packet body once and caches it in m_cbData; later calls return true without a
	 * request. It detects and decrypts marked bodies, checks their checksum, and decompresses on
	 * success. Failures set LOGONRESULT_CONNECTIONERROR and return false.
	 */
	protected boolean GetPacketData(ClxPPPPacket cPacket) {
		boolean bResult = true;
		
		if (cPacket.m_cbData == null) {
			Log.d(TAG, "GetPacketData(" + cPacket.m_sPacketName + ")");			
			
			WebCommand cmd = CreateWebCommand(COMMAND_GETFILE);			
			String sPost = "&FILE_NAME=" + cPacket.m_sPacketName;		
			cmd.AddPost(sPost.getBytes());
					
			byte pbResult[] = m_cInet.fetchPage(cmd.sCommand, cmd.cPost.toByteArray(),
					Helper.StringReplace(cmd.sCommand, m_csURL, m_csURLAlternate));
			if (pbResult == null) {
				bResult = false;
				Log.d(TAG, "Failed to retrieve packet data, assuming connection error");
				SetLastError(LOGONRESULT_CONNECTIONERROR);
			}	else {
			    // Skip any leading zero bytes
	            int iStartPosition = 0;
	            // Leading zero bytes are skipped before the marker test; a response made only of
	            // zero bytes runs past the end of the array and throws.
	            while (pbResult[iStartPosition] == 0)
	               iStartPosition++;     
	            // An encrypted body is a four-byte marker plus whole eight-byte blocks. A 36-byte
	            // body qualifies (36-4=32, a multiple of 8), a 37-byte one does not, and 12 bytes
	            // or fewer never do.
	            int iPacketSize = pbResult.length-iStartPosition;
	            
	            // Encrypted packets are the 4 byte flag followed by data padded to 8 bytes
	            if (iPacketSize > 12 && ((iPacketSize - 4) % 8) == 0) {
	            	//Check which encryption flag is used
	            	boolean bEncryptedAES = true;
				    for (int i = 0; i < ENCRYPTED_FLAG_AES.length; i++) {
				    	if (pbResult[iStartPosition + i] != ENCRYPTED_FLAG_AES[i]) {
				    		bEncryptedAES = false;
				    		break;
				    	}
				    }
	            	boolean bEncrypted = true;
				    for (int i = 0; i < ENCRYPTED_FLAG.length; i++) {
				    	if (pbResult[iStartPosition + i] != ENCRYPTED_FLAG[i]) {
				    		bEncrypted = false;
				    		break;
				    	}
				    }
	
				    // Without either marker the whole response, leading zeros included, is kept as
				    // the data.
				    if (bEncrypted == false && bEncryptedAES == false)
				    	cPacket.m_cbData = pbResult;
				    else {
				    	if (bEncrypted) {
				    		iStartPosition += ENCRYPTED_FLAG.length;
				    		iPacketSize -= ENCRYPTED_FLAG.length;
				    	} else {
				    		iStartPosition += ENCRYPTED_FLAG_AES.length;
				    		iPacketSize -= ENCRYPTED_FLAG_AES.length;
				    	}
	            	
				    	//Decrypt it
				    	String sPassword = m_sPassword;
				    	String sUsername = m_sLoginName;
				    	sPassword = sPassword.toLowerCase();
				    	sUsername = sUsername.toLowerCase();
				    	// The same key formula is used by MakePacketDone, so a change of password
				    	// or login name makes earlier packets undecryptable.
				    	String sKey = sPassword + sUsername + new String(DEJALINK_KEY);

				    	byte pBuffer[] = null;
				    	try {
				    		if (bEncrypted) {
				    			byte pKey[] = sKey.getBytes();
				    			pBuffer = new byte[iPacketSize];
				    			// Blowfish ECB decrypts exactly the bytes after the marker, so the
				    			// buffer is as long as the encrypted part.
				    			BlowfishECB b = new BlowfishECB(pKey, 0, pKey.length);
				    			b.decrypt(pbResult, iStartPosition, pBuffer, 0, iPacketSize);
				    		} else
				    			pBuffer = AESEncrypt.decrypt(sKey, pbResult, iStartPosition, iPacketSize);
				    	} catch (Exception e) {
				    		Log.e(TAG, "ClxPPPHostService.GetPacketData() (PacketSize = " + pbResult.length + ")", e);                    	
				    		SetLastError(LOGONRESULT_CONNECTIONERROR);
				    		return(false);
				    	}
	                
				    	//The last 4 bytes hold the checksum of the data before them
				    	int iChecksumIndex = pBuffer.length-4;
				    	int iExpectedChecksum = swabInt(Helper.byteArrayToInt(pBuffer, iChecksumIndex));
				    	int iChecksum = 0;
	                
				    	for (int iIndex = 0; iIndex < iChecksumIndex; iIndex += 4)
				    		iChecksum = iChecksum + swabInt(Helper.byteArrayToInt(pBuffer, iIndex));
	                
				    	if (iChecksum != iExpectedChecksum) {
				    		int iIterationNumber = Helper.swabInt(Helper.byteArrayToInt(pBuffer, 0));
				    		Log.d(TAG, "Checksum is different while reading packet! (PacketSize = " + pbResult.length + 
				    				", Checksum = " + iChecksum + ", Expected Checksum = " + iExpectedChecksum +
				    				", Iteration Number = " + iIterationNumber + ")");
	            		
				    		// Only the first 50 bytes, or fewer for a short response, of each
				    		// buffer are logged to help compare them.
				    		int iTestPacket = 50; //50 bytes should be enough to compare start of the packet
				    		if (pbResult.length < iTestPacket) iTestPacket = pbResult.length;

				    		Log.d(TAG, "Encrypted Packet (first " + iTestPacket + " bytes): " + 
				    				Helper.ByteArrayToString(pbResult, 0, iTestPacket));
	            		
				    		Log.d(TAG, "Decrypted Packet (first " + iTestPacket + " bytes): " + 
				    				Helper.ByteArrayToString(pBuffer, 0, Math.min(iTestPacket, pBuffer.length)));
		                
				    		bResult = false;
				    		SetLastError(LOGONRESULT_CONNECTIONERROR);
				    	} else
				    		cPacket.m_cbData = pBuffer;
				    }
	            } else
	            	cPacket.m_cbData = pbResult;
	            
	            // Decompress it
	            if (bResult) cPacket.Decompress();				
			}
		}
		return(bResult);
	}

	/**
	 * Selects the other side's next packet to read and returns its number, or 0 when none is
	 * available. The caller passes the number it expects next; 0 is taken as 1. If the exact
	 * packet is missing it tries the next higher number, then the previous one, then the lowest. A
	 * packet larger than this side's limit is dropped and a resend is requested.
	 */
	public long ParsePacket(long lPacketNumber) {		
		long lParsedPacketNumber = 0;
		
		m_cCurrentPacket = null;
		// Reading needs the lock unless sending is disabled, so a read-only session can parse
		// without taking the flag.
		if (m_bLocked == false && m_bSendingEnabled) {
			Log.d(TAG, "ParsePacket() - END - Returning 0, since not locked or sending disabled");
			return(0);
		}
	
		// The flag is cleared before the fetch, so a failed fetch is not repeated on the next call
		// unless something sets the flag again.
		if (m_bReGetPacketList) {
			m_bReGetPacketList = false;
			if (BuildPacketList() == false) {
				Log.d(TAG, "ParsePacket() - END - Returning 0, since BuildPacketList() failed");
				return(0);
			}
		}
		
		if (GetLastError() != LOGONRESULT_SUCCESS) {
			Log.d(TAG, "ParsePacket() - END - Returning 0, since GetLastError() not 0");
			return(0);
		}
		
		ClxPPPPacket pPacket = null;
	
		if (lPacketNumber == 0) lPacketNumber = 1;
		m_lPacketNumber_OtherSide = lPacketNumber;
		// A one-time phase: while per-type packets are supported, DAT packets from the other side
		// are read first, starting from the lowest DAT number on the server.
		if (IsCurrentTypeSupported() && !m_bCheckedForOldPackets) {
			// Check for the old packets, which use the DAT extension, starting at the lowest packet number
			if (m_bParsedOldPackets == false) {
				m_lPacketNumber_OtherSide = GetLowestPacketNumber(1, -2);
			}
			
			if (m_lPacketNumber_OtherSide > 0) {
				//Only parse next packet in series. This will be the old packet type.
				m_sPacketName = MakePacketName(m_cPacketInfo, PACKET_TYPE_DATA, MAKEPACKET_FLAG_OTHERSIDE, -2);
				pPacket = GetPacket(m_sPacketName, m_cPacketList_Data);		
			}
			
			if (pPacket != null) {
				m_bParsedOldPackets = true;
			} else {
				// When no DAT packet is found, the phase ends; after DAT packets have been read
				// the number restarts at 0, otherwise at the caller's number.
				if (m_bParsedOldPackets)
					m_lPacketNumber_OtherSide = 0;
				else
					m_lPacketNumber_OtherSide = lPacketNumber;
				
				m_bCheckedForOldPackets = true;
				
			}
		}
		
		if (pPacket == null) {
			//Only parse next packet in series. 
			m_sPacketName = MakePacketName(m_cPacketInfo, PACKET_TYPE_DATA, MAKEPACKET_FLAG_OTHERSIDE);
		}
		
		// An empty name means the other side has no ID packet, so nothing can be read.
		if (m_sPacketName != "") {
			pPacket = GetPacket(m_sPacketName, m_cPacketList_Data);
	
			if (pPacket == null) {
				//Scan for the next higher packet from the other side, in case the next
				//numbered packet is not there (such as disabled then enabled)
				long lPacketNumber2 = GetLowHighPacketNumber(1, false, (int)(m_lPacketNumber_OtherSide+1), -1, 0);

				if (lPacketNumber2 > 0) {
					Log.d(TAG, "Packet specified not found, but found later packet, compensating");
					m_lPacketNumber_OtherSide = lPacketNumber2;
					m_sPacketName = MakePacketName(m_cPacketInfo, PACKET_TYPE_DATA, MAKEPACKET_FLAG_OTHERSIDE);
					pPacket = GetPacket(m_sPacketName, m_cPacketList_Data);		
				}
			}
	
			if (pPacket != null) {	
				m_cCurrentPacket = pPacket;
				m_bFirstRecord = true;
				lParsedPacketNumber = GetPacketNumber(m_sPacketName);
			}
		}
		
		if (m_cCurrentPacket == null) {
			//Still don't have a packet. Check for the previous packet number and if not found
			//search for the lowest packet number instead.
			if (m_lPacketNumber_OtherSide > 1) m_lPacketNumber_OtherSide--;
	
			// The number was lowered by one above when it was above 1; only if that name is also
			// missing does the lowest other-side packet become the current packet.
			m_sPacketName = MakePacketName(m_cPacketInfo, PACKET_TYPE_DATA, MAKEPACKET_FLAG_OTHERSIDE);
			pPacket = GetPacket(m_sPacketName, m_cPacketList_Data);		
			if (pPacket == null) {
				Log.d(TAG, "lPacketNumber = 0 and no packet before this one, searching for lowest packet number instead");
				
				m_lPacketNumber_OtherSide = GetLowestPacketNumber(1, 0);
				
				m_sPacketName = MakePacketName(m_cPacketInfo, PACKET_TYPE_DATA, MAKEPACKET_FLAG_OTHERSIDE);
				pPacket = GetPacket(m_sPacketName, m_cPacketList_Data);
				if (pPacket != null) {
					lParsedPacketNumber = m_lPacketNumber_OtherSide;
					m_cCurrentPacket = pPacket;
					m_bFirstRecord = true;
				}
			}
		}
		
		//Skip a packet that is too large, request a resend and return the highest packet number on server
		if (m_cCurrentPacket != null && m_cCurrentPacket.GetPacketSize(false) > m_cPacketInfo.m_iMaxPacketSize) {
			// Oversized packets are compared with this side's advertised limit; the return value
			// becomes the highest other-side packet number, so the caller moves past everything
			// currently listed.
			Log.d(TAG, "ParseRecord() - bad packet size, requesting resend");
			m_cCurrentPacket = null;
			RequestResend(lParsedPacketNumber, true);
			lParsedPacketNumber = GetHighestPacketNumber();
		}
		Log.d(TAG, "ParsePacket() - END - Returning " + lParsedPacketNumber);
		return(lParsedPacketNumber);
	}

	/**
	 * The first call downloads and decrypts the current packet, then returns its first record;
	 * later calls return the next record. It returns null when no packet is selected, on a pending
	 * error, or when the records run out.
	 */
	public ClxPPPData ParseRecord() {
		ClxPPPData pData = null;
		if (m_cCurrentPacket != null) {
			if (m_bFirstRecord) {
				if (GetPacketData(m_cCurrentPacket) && GetLastError() == LOGONRESULT_SUCCESS) {
					m_bFirstRecord = false;
					pData = m_cCurrentPacket.GetFirstPPPData();
				} else
					Log.d(TAG, "ParseRecord() - Returning NULL, GetPacketData() failed");
			} else {
				if (GetLastError() == LOGONRESULT_SUCCESS)
					pData = m_cCurrentPacket.GetNextPPPData();
				else
					Log.d(TAG, "ParseRecord() - Returning NULL, GetLastError() != 0");					
			}
		}
		
		if (pData == null)
			Log.d(TAG, "ParseRecord() returning NULL"); 		
		
		return(pData);
	}
	
	/**
	 * Drops the downloaded body to free memory; a later GetPacketData on the same packet downloads
	 * it again.
	 */
	protected void ParsePacketDone() {
		//If parse packet done, and the cCurrentPacket.m_cbData contains data, we can free it now
		if (m_cCurrentPacket != null && m_cCurrentPacket.m_cbData != null)
			m_cCurrentPacket.m_cbData = null;				
	}
	
	/**
	 * Requires a current packet from ParsePacket or MakePacket; with none it throws
	 * NullPointerException.
	 */
	public int GetPacketSize() {
		return(m_cCurrentPacket.GetPacketSize(false));		
	}
	
	public int GetPacketPosition() {
		return(m_cCurrentPacket.m_iReadPos);
	}
	
	/**
	 * Sends a one-record packet asking the other side to send the given packet again. It goes
	 * through MakePacket, so nothing is sent unless this side holds the lock and no error is
	 * pending.
	 */
	public void RequestResend(long lPacketNumber, boolean bResendClientAndServer) {
		Log.d(TAG, "ClxPPPHostService.RequestResend(" + lPacketNumber + ", " + bResendClientAndServer + ")");
		
		ClxPPPData clxPPPData = new ClxPPPData();
		ClxPPPPacketHeader clxPPPPacketHeader = new ClxPPPPacketHeader();
		clxPPPPacketHeader.m_dSyncTime = new Date(System.currentTimeMillis());
		String sPacketNumber = String.valueOf(lPacketNumber);
		
		// Create the resend record
		clxPPPData.m_sType = "";
		// Flag 2 marks the record; bResendClientAndServer adds bit 4, giving 6. For packet 17 the
		// payload is the two ASCII bytes "17" and the size is 2.
		clxPPPData.m_iDataFlag = 2;
		if (bResendClientAndServer) {
			clxPPPData.m_iDataFlag |= 4;
		}
		clxPPPData.m_iDataType = 1;
		clxPPPData.m_cbData = sPacketNumber.getBytes();
		clxPPPData.m_iDataSize = clxPPPData.m_cbData.length;
	
		// Make and send the resend packet
		MakePacket(clxPPPPacketHeader);
		MakeRecord(clxPPPData);
		MakePacketDone();
	}
	
	/**
	 * Starts a new outgoing packet and returns its number, or 0 when not locked or an error is
	 * pending. The number is the cached one plus one and is saved right away. If that name is
	 * already listed, it jumps past the highest own number on the server: a stored 4 with own
	 * packets 5 to 8 listed tries 5, then uses 9.
	 */
	public long MakePacket(ClxPPPPacketHeader pPacketHeader) {
		long lPacketNumber = 0;
		
		if (m_bLocked && GetLastError() == LOGONRESULT_SUCCESS) {
			lPacketNumber = GetPacketNumber() + 1;
			SetPacketNumber(lPacketNumber);
			
			m_sPacketName = MakePacketName(m_cPacketInfo, PACKET_TYPE_DATA, MAKEPACKET_FLAG_NONE);
			ClxPPPPacket packet = GetPacket(m_sPacketName, m_cPacketList_Data);
			if (packet != null) {
				lPacketNumber = GetHighestPacketNumber(0, 0) + 1;
				SetPacketNumber(lPacketNumber);
	
				m_sPacketName = MakePacketName(m_cPacketInfo, PACKET_TYPE_DATA, MAKEPACKET_FLAG_NONE);
				packet = GetPacket(m_sPacketName, m_cPacketList_Data);
			}
			
			// A packet is started only when the chosen name is free; otherwise the method returns
			// the number without starting a new packet.
			if (packet == null) {
				m_cCurrentPacket = new ClxPPPPacket();
				m_cCurrentPacket.m_sPacketName = m_sPacketName;
				m_cCurrentPacket.m_cPacketHeader = pPacketHeader;
			}	
		} else {
			Log.d(TAG, "MakePacket() failed, already locked or GetLastError() != 0");
		}
		return(lPacketNumber);
	}
	
	public boolean MakeRecord(ClxPPPData pData) {
		boolean bResult = false;
		if (GetLastError() == LOGONRESULT_SUCCESS) {
			if (m_cCurrentPacket != null) {
				// The limit is the smallest of the compression-based cap and both sides'
				// advertised maximum sizes.
				int iMaxPacketSize = GetMinPacketSize();
				int iPacketSize = m_cCurrentPacket.GetPacketSize(true);
				
				// A record that would push the packet past the limit is rejected, not split. With
				// a 10000 limit, 9500 bytes already used and a 600-byte record, this returns false
				// and the caller must finish this packet and start another.
				if (iMaxPacketSize >= iPacketSize + pData.GetDataSize()) {
					m_cCurrentPacket.AddPPPData(pData);
					bResult = true;
				} else
					Log.d(TAG, "MakeRecord() - Packet will be too large, returning FALSE");
			} else {
				Log.d(TAG, "MakeRecord() failed, m_cCurrentPacket == null!");				
			}
		} else {
			Log.d(TAG, "MakeRecord() failed, GetLastError() != 0");			
		}
		return(bResult);
	}
	
	/**
	 * Uploads the packet being built and then clears it, whether or not the upload worked. The
	 * body is the name parameter, a zero byte, the cipher marker, then the encrypted packet with
	 * its checksum. A null response sets LOGONRESULT_CONNECTIONERROR and returns false.
	 */
	public boolean MakePacketDone() {
		boolean bResult = false;
		if (m_cCurrentPacket != null && m_bSendingEnabled) {
			if (GetLastError() == LOGONRESULT_SUCCESS) {
				Log.d(TAG, "MakePacketDone() - " + m_cCurrentPacket.m_sPacketName);				
				
				WebCommand cmd = CreateWebCommand(COMMAND_SAVEFILE);
				
				//Params
				String sParams = "&FILE_NAME=" + m_cCurrentPacket.m_sPacketName;		
				cmd.AddPost(sParams.getBytes());
				cmd.AddPost((byte)0);
				
				//Encrypted flag
				boolean bAES = IsAESEncryptionSupported();
				// The AES marker is chosen only when both sides' supported versions are 3 or more,
				// or this side requires version 3.
				if (bAES)
					cmd.AddPost(ENCRYPTED_FLAG_AES);
				else
					cmd.AddPost(ENCRYPTED_FLAG);

                // Room for the 4 byte checksum, padded to the cipher block size
                int iPacketSize = m_cCurrentPacket.GetPacketSize(true);
                // Four bytes are added for the checksum, then the total is rounded up to the
                // cipher block. For example, 30 bytes become 34 and then 40 with Blowfish (8-byte
                // blocks) or 48 with AES (16-byte blocks).
                int iPaddedSize = iPacketSize + 4;
                int iBlockSize = (bAES) ? 16 : 8;
                int iPadding = iPaddedSize % iBlockSize;
                if (iPadding != 0) iPaddedSize += iBlockSize - iPadding;

                // The extra byte count passed in is the checksum room plus the padding, so the
                // returned buffer covers the padded size.
                byte pPacket[] = m_cCurrentPacket.GetPendingBuffer(iPaddedSize - iPacketSize, IsCompressionSupported());                
                
                // Checksum over the whole buffer, stored in the last 4 bytes
                int iLength = pPacket.length;
                // Whole four-byte words are byte-swapped and summed; any trailing bytes would be
                // placed into a four-byte buffer and added as one more word.
                int iWholeLength = pPacket.length - pPacket.length % 4;
                int iChecksum = 0;
                for (int iCheckIndex = 0; iCheckIndex < iWholeLength; iCheckIndex += 4)
                	iChecksum = iChecksum + Helper.swabInt(Helper.byteArrayToInt(pPacket, iCheckIndex));
                if (pPacket.length % 4 != 0) {
                	byte pRemainder[] = new byte[4];
                	Helper.CopyArray(pPacket, pPacket.length - pPacket.length % 4, pPacket.length % 4, pRemainder, 0);
                	iChecksum = iChecksum + Helper.swabInt(Helper.byteArrayToInt(pRemainder, 0));
                }

                // The total is swapped again and written over the last four bytes, which
                // GetPacketData reads back with swabInt.
                Helper.intToByteArray(Helper.swabInt(iChecksum), pPacket, iLength - 4);

                //Encrypt it
                String sPassword = m_sPassword.toLowerCase();
                String sUsername = m_sLoginName.toLowerCase();
                String sKey = sPassword + sUsername + new String(DEJALINK_KEY);
                
                // Blowfish encrypts the buffer in place; the AES path returns a new array, which
                // replaces the reference.
                if (bAES)
                	pPacket = AESEncrypt.encrypt(sKey, pPacket, 0, pPacket.length);
                else {
                	byte pKey[] = sKey.getBytes();
                	BlowfishECB b = new BlowfishECB(pKey, 0, pKey.length);
                	b.encrypt(pPacket, 0, pPacket, 0, pPacket.length);
                }
                cmd.AddPost(pPacket);

				byte pbResult[] = m_cInet.fetchPage(cmd.sCommand, cmd.cPost.toByteArray(),
						Helper.StringReplace(cmd.sCommand, m_csURL, m_csURLAlternate));
				if (pbResult == null) {
					Log.d(TAG, "MakePacketDone() returning FALSE - internet request failed");			
					SetLastError(LOGONRESULT_CONNECTIONERROR);
				} else
					bResult = true;
				// The pending buffer and current packet are dropped even after a failed upload, so
				// a retry must build the packet again.
				m_cCurrentPacket.m_cPendingData = null;
				m_cCurrentPacket = null;
			} else 
				Log.d(TAG, "MakePacketDone() returning FALSE - GetLastError() != 0");
		}
		else
			Log.d(TAG, "MakePacketDone() returning FALSE - m_cCurrentPacket is null or sending is disabled");
		return(bResult);
	}
	
	/**
	 * Starts at 250000 bytes when compression is supported and 10000 otherwise, then takes the
	 * smaller of any advertised maximum from either side. For example, 250000, 60000 and 80000
	 * give 60000.
	 */
	public int GetMinPacketSize() {
		int iMaxPacketSize = 0;
		
		if (IsCompressionSupported())
			iMaxPacketSize = 250000;
		else 
			iMaxPacketSize = 10000;
		
		if (m_cPacketInfo != null && m_cPacketInfo.m_iMaxPacketSize < iMaxPacketSize)
			iMaxPacketSize = m_cPacketInfo.m_iMaxPacketSize;
		
		if (m_cPacketInfo_OtherSide != null && m_cPacketInfo_OtherSide.m_iMaxPacketSize < iMaxPacketSize)
			iMaxPacketSize = m_cPacketInfo_OtherSide.m_iMaxPacketSize;
		
		return(iMaxPacketSize);
	}
	
	public boolean RemoveOldPackets(long iPacketNumber, int iFlag) {
		return RemoveOldPackets(iPacketNumber, iFlag, 0);
	}
	
	/**
	 * Deletes old packets
	 * @param lPacketNumber   Highest packet number to delete, 0 to delete all
	 * @param iFlag           Flags to indicate what packets to delete, REMOVEFLAG_* see above
	 * @param conduitType     Record type of the packets to delete
	 * @return true if success
	 */
	public boolean RemoveOldPackets(long lPacketNumber, int iFlag, int conduitType) {
		// Does nothing and returns false unless locked; otherwise it returns true even if
		// individual deletes fail.
		boolean	bSuccess = false;
		if (m_bLocked) {
			Log.d(TAG, "RemoveOldPackets(" + lPacketNumber + ", " + iFlag + ")");
			
			boolean bRemoveSelf = ((iFlag & REMOVEFLAG_SELF) != 0);
			boolean bRemoveBothSides = (bRemoveSelf && ((iFlag & REMOVEFLAG_OTHERSIDE) != 0));
			boolean bRemoveAllPackets = false;
			boolean bIDPackets = ((iFlag & REMOVEFLAG_IDPACKET) != 0);
			// ID packets are searched by the ID prefix and never deleted by wildcard; data packets
			// are removed all at once when the number is 0 or not below the highest one on the
			// server.
			int iSearchType = (bIDPackets) ? PACKET_TYPE_ID : PACKET_TYPE_DATA;
			
			// Check if we should remove all packets
			if (lPacketNumber == 0 && bIDPackets == false)
				bRemoveAllPackets = true;
			
			// If the specified packet number is not lower than the server number, delete all packets for this user
			if (bRemoveAllPackets == false && bIDPackets == false) {
				long lServerPacketNumberHighest = -1;
				if (bRemoveSelf)
					lServerPacketNumberHighest = GetHighestPacketNumber(0, conduitType);
				else if ((iFlag & REMOVEFLAG_OTHERSIDE) != 0)
					lServerPacketNumberHighest = GetHighestPacketNumber(1, conduitType);

				// Asking to remove up to 20 when that side's highest listed number is 18 deletes
				// every matching packet with one wildcard request.
				if (lServerPacketNumberHighest >= 0 && lPacketNumber >= lServerPacketNumberHighest)
					bRemoveAllPackets = true;
			}
			
			//Get name
			String sPacketName;
			
			// One side gives a prefix such as "PACKET_APP_X1_", or the full base ID name for ID
			// packets; both sides together use just "PACKET_" or "ID_".
			if (bRemoveBothSides == false) {
				String sName;
				if (bRemoveSelf)
					sName = MakePacketName(m_cPacketInfo, iSearchType, MAKEPACKET_FLAG_BASE);
				else
					sName = MakePacketName(m_cPacketInfo, iSearchType, MAKEPACKET_FLAG_BASE | MAKEPACKET_FLAG_OTHERSIDE);
				
				sName = sName.toUpperCase();			
				int iIndex = sName.lastIndexOf('.');
				if (iIndex >= 0 && iSearchType == PACKET_TYPE_DATA) 
					sPacketName = sName.substring(0, iIndex) + "_";
				else 
					sPacketName = sName;
			} else if (iSearchType == PACKET_TYPE_DATA) {
				// Packets of both sides
				sPacketName = "PACKET_";
			} else
				sPacketName = "ID_";
			
			int iPacketNameLength = sPacketName.length();
			SortedVector cList;
			
			if (bIDPackets)
				cList = m_cPacketList_ID;
			else
				cList = m_cPacketList_Data;

			boolean bListChanged = false;
			if (iPacketNameLength > 0) {
				if (bRemoveAllPackets) {
					String packetNameWildcard;
					
					// Remove all matching packets at once
					packetNameWildcard = sPacketName + "*." + GetPacketExtension(PACKET_TYPE_DATA, conduitType);
					// The wildcard has the form "PACKET_APP_X1_*.ADR". Record type -1 gives the
					// extension "*" when per-type packets are supported, so every type of that
					// side goes in one request.
					RemovePacketsWildcard(packetNameWildcard);
					
					// Try deleting the old packet type as well
					if (m_bParsedOldPackets) {
						// Once DAT packets have been read, the same prefix is also deleted with
						// the DAT extension.
						packetNameWildcard = sPacketName + "*.DAT";
						RemovePacketsWildcard(packetNameWildcard);
					}
					
					bListChanged = true;
				} else {
					int iPacketCount = cList.size();
					String sExtension = GetPacketExtension(iSearchType);
					String sPacketExtension;
				
					// At most 40 data packets are deleted per call; the rest stay for a later
					// call.
					int iDeletePacketLimit = 40; // impose a limit to allow other processing
					int iPacketsDeleted = 0;
					
					for (int iIndex = 0; iIndex < iPacketCount; iIndex++) {
						if (iPacketsDeleted >= iDeletePacketLimit) {
							Log.d(TAG, "Deleted " + iPacketsDeleted + " packets, leaving remainder for next sync");
							break;
						}
						if (GetLastError() != LOGONRESULT_SUCCESS) break;
						
						ClxPPPPacket pPacket = (ClxPPPPacket)cList.elementAt(iIndex);
						String sName2 = pPacket.m_sPacketName.toUpperCase();		
						sPacketExtension = GetExtensionFromName(sName2);
						
						if (sName2.startsWith(sPacketName)) {
							if (iSearchType == PACKET_TYPE_DATA) {							
								//Don't delete packets with a number above the specified one
								long lPacketNumber2 = GetPacketNumber(sName2); 
								
								// Only packets numbered at or below the limit and carrying the
								// current type's extension are deleted, one request each.
								if ((lPacketNumber == 0 || lPacketNumber2 <= lPacketNumber)) {
									if (sPacketExtension.equals(sExtension)) {
										iPacketsDeleted++;
										
										RemovePacket(sName2);
										bListChanged = true;
									}
								}
							} else if (iSearchType == PACKET_TYPE_ID) {
								// Every ID packet whose name starts with the prefix is deleted
								// without the 40-packet limit, and the list is not marked as
								// changed.
								RemovePacket(sName2);
							}
						}											
					}
				}
			}				
			
			// After ID packets are deleted, this side's own ID packet is uploaded again, subject
			// to StoreIDPacket's own checks.
			if (bIDPackets) {
				StoreIDPacket(); // store this side's ID packet again after deleting
			}
			
			// The cached lists are refreshed at once so that later number searches do not see
			// deleted packets.
			if (bListChanged) {
				m_bReGetPacketList = true;
				BuildPacketList();
			}
			bSuccess = true;
		}
		return(bSuccess);
	}
	
	/**
	 * Tries each company code after the auto marker until one succeeds or the connection fails. A
	 * bad-login reply is skipped; any other reply is kept. For example, bad login, then expired
	 * subscription, then bad login returns the expired code. Only a success is saved to settings;
	 * otherwise m_sCompanyCode is left at the last code tried.
	 */
	protected int ResolveCompanyCode() {
		//Tries each company code in succession until finds one that works, the first one is auto
		
		int iResult = LOGONRESULT_BADLOGIN;	
		if (m_sCompanyCode.equals(COMPANYCODE_AUTORESOLVE)) {
			int iCompanyCount = COMPANYCODES.length;
			for (int iIndex = 1; iIndex < iCompanyCount; iIndex++) {	
				m_sCompanyCode = COMPANYCODES[iIndex];
				ClxPPPStatus cStatus = GetStatusPacket(true);
				
				int iLoginResult = cStatus.m_iLoginResult;
				if (iLoginResult != LOGONRESULT_BADLOGIN) iResult = iLoginResult;
				if (iResult == LOGONRESULT_SUCCESS || iResult == LOGONRESULT_CONNECTIONERROR)
					break;
			}
			
			if (iResult == LOGONRESULT_SUCCESS) {
				Helper.saveSetting(SETTING_COMPANYCODE, m_sCompanyCode);
			}
			Log.d(TAG,"ResolveCompanyCode() - CompanyCode = " + m_sCompanyCode);
		}
		return(iResult);
	}
	
	/** Called when a device is selected to be synced.
	 * Finds the devices packet info, and then purges all packets from, or to that device.
	 */ 
	public void SwitchDevice() {
		Log.d(TAG, "ClxPPPHostService.SwitchDevice()");
		
		//Check login and get the packet list
		m_bLoginVerified = true;
		
		// m_bLoginVerified was set true just above, so Lock's VerifyLogin call returns success
		// without asking the server.
		if (Lock()) {
			BuildPacketList();
			int iCount = m_cPacketList_ID.size();
			int iIndex = 0;
			boolean bFound = false;
			ClxPPPPacketInfo other = null;
			ClxPPPPacketInfo self = null;
			
			final ClxPPPPacketInfo oldOtherInfo = m_cPacketInfo_OtherSide;
			
			// Each ID packet is downloaded in turn; the first one marked H/H whose info differs
			// from this side's is chosen.
			for (; iIndex < iCount; iIndex++) {
				//If this is a handheld packet then stop there
				ClxPPPPacketInfo info = GetIDPacketInfo(((ClxPPPPacket)m_cPacketList_ID.elementAt(iIndex)).m_sPacketName);
				if (info == null) continue; // Its download failed
				if (info.m_bHH && !info.equals(m_cPacketInfo)) {
					self = info;
					bFound = true;
					break;
				}
				else if(!bFound && other == null && !info.m_sApp.equalsIgnoreCase("OUTLOOK")) {
					// As a fallback it keeps the first ID whose app name is not excluded by the
					// case-insensitive comparison, in case no H/H device is listed.
					other = info;
				}
			}
			
			// If for some reason we didnt find a handheld device
			// then default to the first one found that was not a handheld
			if (!bFound && other != null) {
				bFound = true;
				self = other;
			}
			
			if (bFound) {
				// Just remove the old packets
				m_cPacketInfo_OtherSide = self;
				// The chosen device is placed in the other-side slot for these two calls only:
				// first all its data packets of every type, then its ID packets, are deleted. The
				// previous other-side info is then put back.
				RemoveOldPackets(0, REMOVEFLAG_OTHERSIDE, -1);
				RemoveOldPackets(0, REMOVEFLAG_OTHERSIDE | REMOVEFLAG_IDPACKET);
				m_bReGetPacketList = true;
				//Restore other side packet info to what it was before
				m_cPacketInfo_OtherSide = oldOtherInfo;
			} else
				Log.d(TAG, "ClxPPPHostService.SwitchDevice() - Failed to find packet from old device");
		} else
			Log.d(TAG, "ClxPPPHostService.SwitchDevice() - Lock() failed");
		// The login flag is cleared at the end, so the next VerifyLogin checks with the server
		// again.
		m_bLoginVerified = false;
		
	}	
	
	/**
	 * True when both sides' supported versions are 2 or more, or this side requires version 2; the
	 * other side's info is loaded first if needed.
	 */
	public boolean IsCompressionSupported() {
		boolean bResult = false;
		
		if (m_cPacketInfo_OtherSide == null) m_cPacketInfo_OtherSide = GetIDPacketInfo(true);
		if (m_cPacketInfo != null && m_cPacketInfo_OtherSide != null) {
			bResult = m_cPacketInfo.m_iSupportedVersion >= 2 && m_cPacketInfo_OtherSide.m_iSupportedVersion >= 2;
		}
		
		if (m_cPacketInfo != null && m_cPacketInfo.m_iRequiredVersion >= 2) bResult = true;
		return(bResult);
	}

	/**
	 * Uses the same version rule as IsCompressionSupported, so per-type extensions and settings
	 * keys apply exactly when compression does.
	 */
	public boolean IsCurrentTypeSupported() {
		boolean bResult = false;
		
		if (m_cPacketInfo_OtherSide == null) m_cPacketInfo_OtherSide = GetIDPacketInfo(true);
		if (m_cPacketInfo != null && m_cPacketInfo_OtherSide != null) {
			bResult = m_cPacketInfo.m_iSupportedVersion >= 2 && m_cPacketInfo_OtherSide.m_iSupportedVersion >= 2;
		}
		
		if (m_cPacketInfo != null && m_cPacketInfo.m_iRequiredVersion >= 2) bResult = true;
		return(bResult);
	}
	
	protected String GetPacketExtension(int iType) {
		return GetPacketExtension(iType, 0);
	}
	
	/**
	 * Returns "DAT" except for data packets while per-type packets are supported: type 84 gives
	 * "TDO", 65 "ADR", 77 "MMO", 68 "CAL", and -1 gives "*" for wildcards. Type 0 means the
	 * current type, and -2 always keeps "DAT".
	 */
	protected String GetPacketExtension(int iType, int conduitType) {
		String sPacketExtension = "DAT";
		
		if (conduitType == 0) {
			// If no type specified use the global type
			conduitType = GetCurrentType();
		}
		
		// Type -2 is for the old packets, which keep the DAT extension
		if (iType == PACKET_TYPE_DATA && IsCurrentTypeSupported() && conduitType != 0 && conduitType != -2) {
			switch (conduitType) {
				case 84: // 'T'
					sPacketExtension = "TDO";
					break;
				case 65: // 'A'
					sPacketExtension = "ADR";
					break;
				case 77: // 'M'
					sPacketExtension = "MMO";
					break;
				case 68: // 'D'
					sPacketExtension = "CAL";
					break;
				case -1: // only for getting all packets
					sPacketExtension = "*";
					break;
			}
		}
		
		return(sPacketExtension);
	}
	
	protected String GetExtensionFromName(String packetName) {
		String sPacketExtension = "";
		// Returns the text after the last '.', or "" when there is none, so names without an
		// extension never match a type.
		int iIndex = packetName.lastIndexOf('.');
		if (iIndex >= 0)
			sPacketExtension = packetName.substring(iIndex+1);
		return(sPacketExtension);
	}
	
	/**
	 * Same rule as IsCompressionSupported but with version 3; MakePacketDone uses it to choose AES
	 * and its 16-byte blocks.
	 */
	public boolean IsAESEncryptionSupported() {
		boolean bResult = false;
		
		if (m_cPacketInfo_OtherSide == null) m_cPacketInfo_OtherSide = GetIDPacketInfo(true);
		if (m_cPacketInfo != null && m_cPacketInfo_OtherSide != null) {
			bResult = m_cPacketInfo.m_iSupportedVersion >= 3 && m_cPacketInfo_OtherSide.m_iSupportedVersion >= 3;
		}
		
		if (m_cPacketInfo != null && m_cPacketInfo.m_iRequiredVersion >= 3) bResult = true;
		return(bResult);
	}	
	
    /**
     * Reverses the byte order of an int: 0x11223344 becomes 0x44332211.
     */
    public static final int swabInt(int v) {
        return (v >>> 24) | (v << 24) |
                ((v << 8) & 0x00FF0000) | ((v >> 8) & 0x0000FF00);
    }
    
	/**
	 * Turning sending off also flags a relist, so the next read sees the current server files.
	 */
	public void EnableSending(boolean bSendingEnabled) {
		m_bSendingEnabled = bSendingEnabled;
		if (m_bSendingEnabled == false)
			m_bReGetPacketList = true;
	}
	
	public String GetCompanyCode() {
		return(m_sCompanyCode);
	}
	
	public int GetCurrentType() {
		return(m_iCurrentType);
	}
	
	public int GetLastError() {
		return(m_iLastError);
	}
	
	public void SetCurrentType(int iType) {
		m_iCurrentType = iType;	
	}
		
	public void SetLastError(int iLastError) {
		m_iLastError = iLastError;
	}	
	
	/**
	 * Must be called before VerifyLogin or any request, because the credentials are used without
	 * null checks.
	 */
	public void SetLoginInfo(String sLoginName, String sPassword, String sCompanyCode) {
		m_sLoginName = sLoginName;
		m_sPassword = sPassword;
		m_sCompanyCode = sCompanyCode;
	}	
	
	/**
	 * Must be set before locking or making packet names, since MakePacketName, StoreIDPacket and
	 * ParsePacket read it without a null check.
	 */
	public void SetPacketInfo(ClxPPPPacketInfo pPacketInfo) {
		m_cPacketInfo = pPacketInfo;
	}	
}
