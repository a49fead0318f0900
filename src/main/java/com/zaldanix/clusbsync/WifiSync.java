package com.zaldanix.clusbsync;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.zaldanix.ppp.ClxPPPData;
import com.zaldanix.ppp.ClxPPPHostService;
import com.zaldanix.ppp.Helper;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Sync with the desktop program over Wi-Fi (sync type 3), a USB debug socket (6) or Bluetooth (7).
 * <p>
 * The phone listens (a ServerSocket on the wifiPort setting for types 3 and 6, an RFCOMM socket
 * for 7) and the PC connects, or for type 7 the phone connects to the PC chosen in the sync
 * settings. The two sides then exchange PPP data records (ClxPPPData, as in the wireless sync's
 * packets) carrying the rows of the PPP format: a command row ("clxppp-update" and the conduit),
 * a header row and the tab-separated records, read and written through PPPSync.
 * <ol>
 * <li>PC: "clxppp-login", the wireless password. Phone: "clxppp-login" and 0 (or 1, bad password,
 * and the connection ends).</li>
 * <li>PC: its changes, conduit by conduit, then "clxppp-done".</li>
 * <li>Phone: its changes since the last Wi-Fi sync, then "clxppp-done".</li>
 * <li>PC: "clxppp-done" once it has stored them; the sync time is saved then.</li>
 * </ol>
 * A broadcast (UDP, to the wifiBroadcastAddress setting or the Wi-Fi network's broadcast address,
 * on the same port) asks the PC to sync or tells it the phone's new address.
 */
public class WifiSync
{
	public static final String TAG = "WifiSync";
	public static final int DEFAULT_PORT = 28228;
	protected static final int MAX_ROW_SIZE = 10000000;
	/**
	 * The serial port profile, for the Bluetooth connection.
	 */
	public static final UUID BLUETOOTH_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static final String COMMAND_LOGIN = "clxppp-login";
	public static final String COMMAND_UPDATE = "clxppp-update";
	public static final String COMMAND_DONE = "clxppp-done";
	public static final String COMMAND_SYNC = "clxppp-sync";
	public static final String COMMAND_VERIFYIP = "clxppp-verifyip";

	/**
	 * Contacts and events that came from the PC in the last sync.
	 */
	public static int iContactChangesFromCloud = 0;
	public static int iCalendarChangesFromCloud = 0;

	public interface WifiSyncCallback
	{
		/**
		 * iStage: 1 contacts, 2 calendar, 3 tasks, 4 memos, 5 histories coming from the PC, 7 the
		 * phone's records going to it; iPercent of the whole sync.
		 */
		public void onStage(int iStage, int iPercent);
		public void onComplete();
	}

	public interface WifiSyncStartListener
	{
		/**
		 * A connection is waiting: a new WifiSync's startSync() takes it.
		 */
		public void onSyncStart();
		public void onStopListening();
	}

	/**
	 * An open connection to the PC.
	 */
	protected static class Connection
	{
		InputStream m_cInput;
		OutputStream m_cOutput;
		Closeable m_cCloseable;

		Connection(InputStream cInput, OutputStream cOutput, Closeable cCloseable)
		{
			m_cInput = cInput;
			m_cOutput = cOutput;
			m_cCloseable = cCloseable;
		}

		void close()
		{
			try
			{
				m_cCloseable.close();
			}
			catch (IOException e)
			{
				Log.e(TAG, "Connection.close()", e);
			}
		}
	}

	protected static long m_lLastWifiCommandTime = 0;
	protected static ServerSocket m_cServerSocket = null;
	protected static BluetoothServerSocketHelper m_cBluetoothServerSocket = null;
	protected static WifiSyncStartListener m_cStartListener = null;
	protected static Connection m_cPendingConnection = null;

	public WifiSyncCallback m_cSyncCallback = null;
	protected Context m_cContext = null;
	protected Connection m_cConnection = null;
	protected PPPSync m_cPPPSync = null;
	protected boolean m_bCancel = false;
	protected int m_iRecordsFromPC = 0;

	public WifiSync(Context context)
	{
		m_cContext = context;
	}

	//==========================================================================================
	// The network
	//==========================================================================================

	protected static WifiManager getWifiManager(Context context)
	{
		return (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	protected static String intToIPAddress(int iAddress)
	{
		return (iAddress & 0xff) + "." + ((iAddress >> 8) & 0xff) + "." + ((iAddress >> 16) & 0xff) + "." + ((iAddress >> 24) & 0xff);
	}

	/**
	 * The phone's address on the Wi-Fi network, or "" when it has none.
	 */
	public static String getIPAddress(Context context)
	{
		try
		{
			WifiManager cWifiManager = getWifiManager(context);
			WifiInfo cInfo = (cWifiManager != null) ? cWifiManager.getConnectionInfo() : null;
			if (cInfo != null && cInfo.getIpAddress() != 0)
				return intToIPAddress(cInfo.getIpAddress());
		}
		catch (Exception e)
		{
			Log.e(TAG, "getIPAddress()", e);
		}
		return "";
	}

	/**
	 * The name of the Wi-Fi network, or "" when there is none.
	 */
	public static String getWifiSSID(Context context)
	{
		String sSSID = null;
		try
		{
			WifiManager cWifiManager = getWifiManager(context);
			WifiInfo cInfo = (cWifiManager != null) ? cWifiManager.getConnectionInfo() : null;
			if (cInfo != null)
				sSSID = cInfo.getSSID();
		}
		catch (Exception e)
		{
			Log.e(TAG, "getWifiSSID()", e);
		}

		if (sSSID == null || sSSID.equals(WifiManager.UNKNOWN_SSID))
			return "";
		if (sSSID.length() > 1 && sSSID.startsWith("\"") && sSSID.endsWith("\""))
			sSSID = sSSID.substring(1, sSSID.length() - 1);
		return sSSID;
	}

	/**
	 * The address the PC last knew the phone by on this network, or null.
	 */
	public static String getWifiIPInfo(String sSSID)
	{
		return App.getPrefStr("wifiIPInfo" + sSSID, null);
	}

	protected static void setWifiIPInfo(String sSSID, String sAddress)
	{
		App.setPrefStr("wifiIPInfo" + sSSID, sAddress);
	}

	/**
	 * True when the phone has an address on its Wi-Fi network that the PC was not told of.
	 */
	public static boolean isWifiIPDifferent(Context context)
	{
		String sAddress = getIPAddress(context);
		return sAddress.length() > 0 && sAddress.equalsIgnoreCase(getWifiIPInfo(getWifiSSID(context))) == false;
	}

	public static String getWirelessPassword(Context context)
	{
		return getWirelessPassword(context, App.getPrefLong(context, "syncType", 8));
	}

	/**
	 * The password the PC gives (wifiPassword); until one is set, the device's name: for Bluetooth
	 * (7) its Bluetooth name, else its model.
	 */
	public static String getWirelessPassword(Context context, long lSyncType)
	{
		String sPassword = App.getPrefStr(context, "wifiPassword", "");
		if (sPassword != null && sPassword.length() > 0)
			return sPassword;

		if (lSyncType == 7)
		{
			try
			{
				String sName = BluetoothAdapterHelper.getDefaultAdapter().getName();
				if (sName != null && sName.length() > 0)
					return sName;
			}
			catch (Exception e)
			{
				Log.e(TAG, "getWirelessPassword()", e);
			}
		}
		return Build.MODEL;
	}

	public static long getLastWifiCommandTime()
	{
		return m_lLastWifiCommandTime;
	}

	protected static int getPort()
	{
		return (int)App.getPrefLong("wifiPort", DEFAULT_PORT);
	}

	/**
	 * The wifiBroadcastAddress setting, else the broadcast address of the Wi-Fi network; null
	 * without either.
	 */
	protected static String getBroadcastAddress(Context context)
	{
		String sAddress = App.getPrefStr(context, "wifiBroadcastAddress", "");
		if (sAddress != null && sAddress.length() > 0)
			return sAddress;

		WifiManager cWifiManager = getWifiManager(context);
		DhcpInfo cDhcp = (cWifiManager != null) ? cWifiManager.getDhcpInfo() : null;
		if (cDhcp == null || cDhcp.ipAddress == 0)
			return null;
		return intToIPAddress((cDhcp.ipAddress & cDhcp.netmask) | ~cDhcp.netmask);
	}

	/**
	 * Asks the PC on the network to sync with this phone.
	 */
	public static void sendBroadcastSync(Context context)
	{
		sendBroadcast(context, COMMAND_SYNC);
	}

	/**
	 * Tells the PC on the network the phone's new address.
	 */
	public static void sendBroadcastVerifyIP(Context context)
	{
		sendBroadcast(context, COMMAND_VERIFYIP);
		setWifiIPInfo(getWifiSSID(context), getIPAddress(context));
	}

	/**
	 * One datagram holding the command, the phone's address, port and name, sent on its own
	 * thread. The name is left empty while it is the wireless password.
	 */
	protected static void sendBroadcast(Context context, String sCommand)
	{
		final String sBroadcastAddress = getBroadcastAddress(context);
		final int iPort = getPort();
		final String sName = Build.MODEL.equals(getWirelessPassword(context)) ? "" : Build.MODEL;
		final byte[] baData = toBytes(makeData("", sCommand + "\t" + getIPAddress(context) + "\t" + iPort + "\t" + sName));

		if (sBroadcastAddress == null)
		{
			Log.d(TAG, "sendBroadcast(" + sCommand + ") no network to broadcast to");
			return;
		}

		new Thread()
		{
			@Override
			public void run()
			{
				DatagramSocket cSocket = null;
				try
				{
					cSocket = new DatagramSocket();
					cSocket.setBroadcast(true);
					cSocket.send(new DatagramPacket(baData, baData.length, InetAddress.getByName(sBroadcastAddress), iPort));
				}
				catch (Exception e)
				{
					Log.e(TAG, "sendBroadcast()", e);
				}
				if (cSocket != null)
					cSocket.close();
			}
		}.start();
	}

	//==========================================================================================
	// Waiting for the PC
	//==========================================================================================

	/**
	 * Listens on its own thread for one connection from the PC; the listener's onSyncStart()
	 * follows it. onStopListening() comes when the listening ends, with or without a connection.
	 */
	public static void startListeningForConnection(final Context context, final WifiSyncStartListener cListener, final long lSyncType)
	{
		synchronized (WifiSync.class)
		{
			m_cStartListener = cListener;
			// A connection made to the PC before the listening started goes first
			if (m_cPendingConnection != null)
			{
				cListener.onStopListening();
				cListener.onSyncStart();
				return;
			}
		}

		new Thread()
		{
			@Override
			public void run()
			{
				Connection cConnection = null;
				try
				{
					if (lSyncType == 7)
					{
						BluetoothServerSocketHelper cServerSocket = BluetoothAdapterHelper.getDefaultAdapter().listenUsingRfcommWithServiceRecord(context.getString(R.string.app_name), BLUETOOTH_UUID);
						synchronized (WifiSync.class)
						{
							m_cBluetoothServerSocket = cServerSocket;
							checkStillListening(cListener);
						}
						cConnection = newConnection(cServerSocket.accept(-1));
					}
					else
					{
						ServerSocket cServerSocket = new ServerSocket();
						try
						{
							cServerSocket.setReuseAddress(true);
							cServerSocket.bind(new InetSocketAddress(getPort()));
						}
						catch (IOException e)
						{
							cServerSocket.close();
							throw e;
						}
						synchronized (WifiSync.class)
						{
							m_cServerSocket = cServerSocket;
							checkStillListening(cListener);
						}
						Log.d(TAG, "Listening on port " + cServerSocket.getLocalPort());

						Socket cSocket = cServerSocket.accept();
						cSocket.setSoTimeout(60000);
						cConnection = new Connection(cSocket.getInputStream(), cSocket.getOutputStream(), cSocket);
					}
				}
				catch (Exception e)
				{
					Log.d(TAG, "startListeningForConnection() stopped listening (" + e + ")");
				}

				synchronized (WifiSync.class)
				{
					closeServerSockets();
					if (cConnection != null && m_cPendingConnection != null)
					{
						cConnection.close();
						cConnection = null;
					}
					else if (cConnection != null)
						m_cPendingConnection = cConnection;
				}

				final boolean bConnected = (cConnection != null);
				if (bConnected)
					m_lLastWifiCommandTime = System.currentTimeMillis();
				runOnMainThread(new Runnable()
				{
					@Override
					public void run()
					{
						cListener.onStopListening();
						if (bConnected)
							cListener.onSyncStart();
					}
				});
			}
		}.start();
	}

	/**
	 * The start listener is called on the main thread, where the service starts its sync thread.
	 */
	protected static void runOnMainThread(Runnable cRunnable)
	{
		new Handler(Looper.getMainLooper()).post(cRunnable);
	}

	/**
	 * Throws when stopListeningForConnection came while the listening was being set up.
	 */
	protected static void checkStillListening(WifiSyncStartListener cListener) throws IOException
	{
		if (m_cStartListener != cListener)
			throw new IOException("Listening stopped");
	}

	protected static Connection newConnection(final BluetoothSocketHelper cSocket) throws IOException
	{
		return new Connection(cSocket.getInputStream(), cSocket.getOutputStream(), new Closeable()
		{
			@Override
			public void close() throws IOException
			{
				cSocket.close();
			}
		});
	}

	protected static synchronized void closeServerSockets()
	{
		try
		{
			if (m_cServerSocket != null)
				m_cServerSocket.close();
			if (m_cBluetoothServerSocket != null)
				m_cBluetoothServerSocket.close();
		}
		catch (IOException e)
		{
			Log.e(TAG, "closeServerSockets()", e);
		}
		m_cServerSocket = null;
		m_cBluetoothServerSocket = null;
	}

	/**
	 * Stops the listening, and drops a connection that no sync has taken.
	 */
	public static synchronized void stopListeningForConnection()
	{
		Log.d(TAG, "stopListeningForConnection()");
		closeServerSockets();
		m_cStartListener = null;
		if (m_cPendingConnection != null)
		{
			m_cPendingConnection.close();
			m_cPendingConnection = null;
		}
	}

	/**
	 * Connects to the PC chosen in the sync settings (bluetoothDeviceAddress) on its own thread and
	 * hands the connection to the listening service. The callback gets 1 once connected, else 0.
	 */
	public static void startPCBluetoothSyncThread(final DejaLink.GenericCallback cCallback)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				int iResult = 0;
				try
				{
					BluetoothDeviceHelper cDevice = BluetoothAdapterHelper.getDefaultAdapter().getRemoteDevice(App.getPrefStr("bluetoothDeviceAddress", ""));
					BluetoothSocketHelper cSocket = cDevice.createInsecureRfcommSocketToServiceRecord(BLUETOOTH_UUID);
					try
					{
						cSocket.connect();
					}
					catch (Exception e)
					{
						cSocket.close();
						throw e;
					}

					final WifiSyncStartListener cListener;
					synchronized (WifiSync.class)
					{
						if (m_cPendingConnection != null)
							m_cPendingConnection.close();
						m_cPendingConnection = newConnection(cSocket);
						cListener = m_cStartListener;
						closeServerSockets();
					}
					iResult = 1;
					m_lLastWifiCommandTime = System.currentTimeMillis();
					if (cListener != null)
					{
						runOnMainThread(new Runnable()
						{
							@Override
							public void run()
							{
								cListener.onSyncStart();
							}
						});
					}
				}
				catch (Exception e)
				{
					Log.e(TAG, "startPCBluetoothSyncThread()", e);
				}

				if (cCallback != null)
					cCallback.onComplete(iResult);
			}
		}.start();
	}

	//==========================================================================================
	// The sync
	//==========================================================================================

	/**
	 * Runs the sync over the connection that is waiting; returns 0, or a LOGONRESULT code of
	 * ClxPPPHostService. The callback's onComplete() follows in every case.
	 */
	public int startSync()
	{
		int iResult = ClxPPPHostService.LOGONRESULT_SUCCESS;

		synchronized (WifiSync.class)
		{
			m_cConnection = m_cPendingConnection;
			m_cPendingConnection = null;
		}

		iContactChangesFromCloud = 0;
		iCalendarChangesFromCloud = 0;
		m_iRecordsFromPC = 0;

		if (m_cConnection == null)
		{
			Log.d(TAG, "startSync() no connection");
			iResult = ClxPPPHostService.LOGONRESULT_CONNECTIONERROR;
		}
		else
		{
			try
			{
				DataInputStream cInput = new DataInputStream(m_cConnection.m_cInput);
				OutputStream cOutput = new BufferedOutputStream(m_cConnection.m_cOutput);

				String[] asLogin = splitRow(readRow(cInput));
				if (asLogin[0].equals(COMMAND_LOGIN) == false || asLogin.length < 2 || asLogin[1].equals(getWirelessPassword(m_cContext)) == false)
				{
					Log.d(TAG, "startSync() bad login");
					iResult = ClxPPPHostService.LOGONRESULT_BADLOGIN;
				}
				writeRow(cOutput, "", COMMAND_LOGIN + "\t" + iResult);
				cOutput.flush();

				if (iResult == ClxPPPHostService.LOGONRESULT_SUCCESS)
				{
					m_cPPPSync = new PPPSync(m_cContext);
					m_cPPPSync.initialize();
					m_cPPPSync.m_lLastSyncTime = App.getPrefLong("lastSyncWifi", 0);
					m_cPPPSync.m_lSyncStart = System.currentTimeMillis();

					receiveChanges(cInput);
					sendChanges(cOutput);
					cOutput.flush();

					if (splitRow(readRow(cInput))[0].equals(COMMAND_DONE))
					{
						App.setPrefLong("lastSyncWifi", m_cPPPSync.m_lSyncStart);
						setWifiIPInfo(getWifiSSID(m_cContext), getIPAddress(m_cContext));
					}
					m_cPPPSync.updateChangedLinkedContactIds();
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "startSync()", e);
				iResult = ClxPPPHostService.LOGONRESULT_CONNECTIONERROR;
			}

			if (m_bCancel)
				iResult = ClxPPPHostService.LOGONRESULT_CANCELED;
			m_cConnection.close();
		}

		if (m_cPPPSync != null)
			m_cPPPSync.onComplete();

		// The records from the PC go on to the phone's own contacts and calendar
		if (m_iRecordsFromPC > 0 && m_bCancel == false)
		{
			if (App.getPrefLong("syncAndroidContactsToPC", 1) == 1 && App.isNativeContactsSyncable(m_cContext))
				AndroidSyncService.setFlagContactsToAndroid(true);
			if (App.getPrefLong("syncAndroidCalendarToPC", 0) == 1 && App.isNativeCalendarSyncable(m_cContext))
				AndroidSyncService.setFlagCalendarToAndroid(true);
			DejaLink.scheduleNextAndroidAutoSync(m_cContext, 30000L, "WifiSync.startSync()");
		}

		Log.d(TAG, "startSync() returning " + iResult);
		if (m_cSyncCallback != null)
			m_cSyncCallback.onComplete();

		return iResult;
	}

	/**
	 * Ends the sync: the connection is closed under it.
	 */
	public void cancel()
	{
		Log.d(TAG, "cancel()");
		m_bCancel = true;
		if (m_cPPPSync != null)
			m_cPPPSync.cancel();
		if (m_cConnection != null)
			m_cConnection.close();
	}

	protected void onStage(int iStage, int iPercent)
	{
		if (m_cSyncCallback != null)
			m_cSyncCallback.onStage(iStage, iPercent);
	}

	/**
	 * The PC's rows, up to "clxppp-done": after each command row the header row, then the records,
	 * read by PPPSync.
	 */
	protected void receiveChanges(DataInputStream cInput) throws IOException
	{
		final String[] asConduits = { "addr", "cal", "todo", "memo", "history" };
		final int[] iConduits = { 'A', 'D', 'T', 'M', 'H' };
		int iConduit = 0;
		boolean bHeader = false;

		while (m_bCancel == false)
		{
			ClxPPPData cData = readData(cInput);
			String[] asRow = splitRow(toText(cData));

			if (asRow[0].equals(COMMAND_DONE))
				break;
			else if (asRow[0].equals(COMMAND_UPDATE))
			{
				iConduit = 0;
				bHeader = false;
				for (int i = 0; i < asConduits.length; i++)
				{
					if (asRow.length > 1 && asConduits[i].equalsIgnoreCase(asRow[1]))
					{
						iConduit = iConduits[i];
						m_cPPPSync.getHeaderMap(iConduit); // sets the header maps that updateHeader reads
						onStage(i + 1, i * 10);
					}
				}
			}
			else if (iConduit == 0)
				Log.d(TAG, "receiveChanges() row of an unknown conduit ignored");
			else if (bHeader == false)
			{
				m_cPPPSync.updateHeader(cData, iConduit);
				bHeader = true;
			}
			else
			{
				m_cPPPSync.updateRecord(cData, iConduit);
				m_iRecordsFromPC++;
				if (iConduit == 'A')
					iContactChangesFromCloud++;
				else if (iConduit == 'D')
					iCalendarChangesFromCloud++;
			}
		}
	}

	/**
	 * The phone's records changed since the last Wi-Fi sync, then its deletions, conduit by
	 * conduit; a conduit without either sends nothing.
	 */
	protected void sendChanges(OutputStream cOutput) throws IOException
	{
		final String[] asConduits = { "addr", "cal", "todo", "memo" };
		final int[] iConduits = { 'A', 'D', 'T', 'M' };

		for (int i = 0; i < iConduits.length && m_bCancel == false; i++)
		{
			int iConduit = iConduits[i];
			String sHeader = m_cPPPSync.getHeaders(iConduit, false);
			ArrayList<PPPSync.FieldInfo> listFields = new ArrayList<PPPSync.FieldInfo>();
			boolean bFirst = true;
			boolean bDeletes = false;

			onStage(7, 50 + i * 12);
			while (m_bCancel == false)
			{
				boolean bFound = false;

				m_cPPPSync.initializeFieldList(iConduit, listFields, false);
				if (bDeletes == false)
				{
					switch (iConduit)
					{
						case 'A': bFound = m_cPPPSync.getNextContact(bFirst, listFields); break;
						case 'D': bFound = m_cPPPSync.getNextEvent(bFirst, listFields); break;
						case 'T': bFound = m_cPPPSync.getNextToDo(bFirst, listFields); break;
						case 'M': bFound = m_cPPPSync.getNextMemo(bFirst, listFields); break;
					}
					bDeletes = !bFound;
				}
				if (bDeletes)
					bFound = m_cPPPSync.getNextDelete(iConduit, listFields);
				if (bFound == false)
					break;

				if (bFirst)
				{
					writeRow(cOutput, String.valueOf((char)iConduit), COMMAND_UPDATE + "\t" + asConduits[i]);
					writeRow(cOutput, String.valueOf((char)iConduit), sHeader);
					bFirst = false;
				}

				StringBuilder sbRow = new StringBuilder();
				for (int iField = 0; iField < listFields.size(); iField++)
				{
					if (iField > 0)
						sbRow.append('\t');
					if (listFields.get(iField).m_sData != null)
						sbRow.append(PPPSync.translateToPC(listFields.get(iField).m_sData));
				}
				writeRow(cOutput, String.valueOf((char)iConduit), sbRow.toString());
			}
		}

		writeRow(cOutput, "", COMMAND_DONE);
	}

	//==========================================================================================
	// PPP data records on the connection
	//==========================================================================================

	protected static ClxPPPData makeData(String sType, String sRow)
	{
		ClxPPPData cData = new ClxPPPData();
		cData.m_sType = sType;
		cData.m_iDataType = ClxPPPData.DATA_TYPE_UTF8;
		cData.m_iDataFlag = ClxPPPData.DATA_FLAG_NONE;
		cData.m_cbData = sRow.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		cData.m_iDataSize = cData.m_cbData.length;
		return cData;
	}

	protected static byte[] toBytes(ClxPPPData cData)
	{
		byte[] baData = new byte[cData.GetDataSize()];
		cData.ConvertToBytes(baData, 0);
		return baData;
	}

	protected static void writeRow(OutputStream cOutput, String sType, String sRow) throws IOException
	{
		cOutput.write(toBytes(makeData(sType, sRow)));
	}

	/**
	 * The next record from the PC.
	 */
	protected static ClxPPPData readData(DataInputStream cInput) throws IOException
	{
		ClxPPPData cData = new ClxPPPData();
		byte[] baHeader = new byte[cData.GetBaseDataSize()];

		cInput.readFully(baHeader);
		int iSize = Helper.swabInt(Helper.byteArrayToInt(baHeader, baHeader.length - 4));
		if (iSize < 0 || iSize > MAX_ROW_SIZE)
			throw new IOException("Record size " + iSize + " out of range");
		byte[] baData = new byte[baHeader.length + iSize];
		System.arraycopy(baHeader, 0, baData, 0, baHeader.length);
		cInput.readFully(baData, baHeader.length, iSize);
		cData.ConvertFromBytes(baData, 0);

		m_lLastWifiCommandTime = System.currentTimeMillis();
		return cData;
	}

	protected static String toText(ClxPPPData cData)
	{
		if (cData.m_iDataType == ClxPPPData.DATA_TYPE_UTF8)
			return new String(cData.m_cbData, java.nio.charset.StandardCharsets.UTF_8);
		return new String(cData.m_cbData);
	}

	/**
	 * The text of the next record from the PC.
	 */
	protected static String readRow(DataInputStream cInput) throws IOException
	{
		return toText(readData(cInput));
	}

	protected static String[] splitRow(String sRow)
	{
		return sRow.trim().split("\t");
	}
}
